/*
 * Declares the empty class Node, with no fields or methods.
 */
package app.core.lang.ast;

public class Node {
}
