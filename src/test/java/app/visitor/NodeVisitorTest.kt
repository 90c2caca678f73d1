/*
 * Checks that NodeVisitor's visit overloads hand back their last argument, the very same object,
 * unless a subclass overrides them. It also checks that a Processor built from a lambda returns
 * what the lambda returns.
 */
package app.visitor

import app.core.lang.ast.Context
import app.core.lang.ast.Evaluator
import app.core.lang.ast.Info
import app.core.lang.ast.Kinds
import app.core.lang.ast.Node
import app.core.lang.ast.Result
import app.core.lang.ast.Source
import app.core.lang.ast.handler.Handler
import org.junit.Assert.assertSame
import org.junit.Test

class NodeVisitorTest {

    @Test
    fun hooksASubclassLeavesAloneReturnTheirLastArgumentAndAProcessorIsALambda() {
        val called = Result<String>()
        // Only the Kinds.Call overload is overridden, so every other visit call below must fall
        // through to the base behaviour.
        val visitor = object : NodeVisitor() {
            override fun visit(node: Node, kind: Kinds.Call, context: Context, result: Result<*>): Result<*> = called
        }
        val node = Node()
        val context = Context()
        val result = Result<Int>()

        assertSame(called, visitor.visit(node, Kinds.Call(), context, result))
        // Same node, context and result but another kind: the base overload must return the result
        // object itself, checked by identity.
        assertSame(result, visitor.visit(node, Kinds.Literal(), context, result))
        assertSame(result, visitor.visit(node, Kinds.Block(), context, result))
        assertSame(result, visitor.visit(node, Kinds.Loop(), context, result))
        assertSame(result, visitor.visit(node, Kinds.Function(), context, result))
        assertSame(result, visitor.visit(node, Kinds.Declaration(), context, result))
        assertSame(result, visitor.visit(node, Source(), context, result))
        // The overloads without a kind, or whose last argument is a Scope, Info or handler list,
        // likewise return that last object unchanged.
        assertSame(result, visitor.visit(node, context, result))
        val scope = Scope()
        assertSame(scope, visitor.visit(node, context, scope))
        val info = Info()
        assertSame(info, visitor.visit(node, Source(), info))
        val handlers = listOf(Handler())
        assertSame(handlers, visitor.visit(node, context, handlers))

        val evaluator = Evaluator()
        // Processor { it } is the identity lambda, so process must return the very evaluator it
        // was given.
        assertSame(evaluator, Processor { it }.process(evaluator))
    }
}
