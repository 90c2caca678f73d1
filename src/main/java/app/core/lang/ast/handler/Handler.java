/*
 * Declares the empty class Handler, with no fields or methods.
 */
package app.core.lang.ast.handler;

public class Handler {
}
