/*
 * Declares VisitException, a checked exception because it extends Exception, with no added
 * members.
 */
package app.core.lang.ast;

public class VisitException extends Exception {
}
