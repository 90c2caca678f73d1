/*
 * Walks the folder named by the first argument and rewrites each file ending in .class in place,
 * passing it through ASM with a remapper that swaps the listed old name prefixes for new ones.
 * Names that match no prefix pass through unchanged.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/** Rewrites the old support library's class names in the class files under a folder to their androidx names. */
public class Remap {
    /**
     * No key is a prefix of another, so the unordered iteration of Map.of still finds at most one
     * match.
     */
    private static final Map<String, String> PREFIXES = Map.of(
            "android/support/v4/view/", "androidx/core/view/",
            "android/support/v4/widget/ScrollerCompat", "androidx/core/widget/ScrollerCompat",
            "android/support/v4/widget/ViewDragHelper", "androidx/customview/widget/ViewDragHelper",
            "android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView",
            "android/support/annotation/", "androidx/annotation/");

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper(org.objectweb.asm.Opcodes.ASM9) {
            @Override
            public String map(String name) {
                for (Map.Entry<String, String> prefix : PREFIXES.entrySet()) {
                    if (name.startsWith(prefix.getKey())) {
                        // Only the prefix is replaced, so android/support/v4/view/ViewCompat
                        // becomes androidx/core/view/ViewCompat, and RecyclerView$Adapter keeps
                        // its suffix.
                        return prefix.getValue() + name.substring(prefix.getKey().length());
                    }
                }
                return name;
            }
        };
        try (Stream<Path> files = Files.walk(Path.of(args[0]))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                // With flags 0, frames and max stack are not recomputed, so the class keeps the
                // values that were read.
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(Files.readAllBytes(file)).accept(new ClassRemapper(writer, remapper), 0);
                Files.write(file, writer.toByteArray());
            }
        }
    }
}
