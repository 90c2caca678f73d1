// Stand-in for the reactive.core library (not served under this name).
package reactive.core.functions;

public interface Consumer<T> {
    void accept(T value);
}
