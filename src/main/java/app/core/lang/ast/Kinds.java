/*
 * Declares Kinds, which groups six empty nested classes that have no fields or methods.
 */
package app.core.lang.ast;

public class Kinds {
    public static class Literal {
    }

    public static class Call {
    }

    public static class Block {
    }

    public static class Loop {
    }

    public static class Function {
    }

    public static class Declaration {
    }
}
