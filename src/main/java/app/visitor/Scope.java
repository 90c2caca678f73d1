/*
 * Declares the empty class Scope, with no fields or methods.
 */
package app.visitor;

public class Scope {
}
