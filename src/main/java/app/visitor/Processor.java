/*
 * Declares one operation that processes an evaluator and may throw VisitException.
 */
package app.visitor;

import app.core.lang.ast.Evaluator;
import app.core.lang.ast.VisitException;

public interface Processor {
    Object process(Evaluator evaluator) throws VisitException;
}
