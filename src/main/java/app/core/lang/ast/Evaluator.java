/*
 * Declares the empty class Evaluator, with no fields or methods.
 */
package app.core.lang.ast;

public class Evaluator {
}
