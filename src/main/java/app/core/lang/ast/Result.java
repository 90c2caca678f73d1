/*
 * Declares the generic class Result, with type parameter T and no members.
 */
package app.core.lang.ast;

public class Result<T> {
}
