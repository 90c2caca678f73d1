/*
 * Declares the empty class Source, with no fields or methods.
 */
package app.core.lang.ast;

public class Source {
}
