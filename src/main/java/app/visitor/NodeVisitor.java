/*
 * Gives a no-op visitor whose overloaded hooks cover literal, call, block, loop, function and
 * declaration kinds, sources, scopes, info and handler lists; each passes its accumulator through,
 * so callers can chain hooks safely.
 */
package app.visitor;

import app.core.lang.ast.Context;
import app.core.lang.ast.Info;
import app.core.lang.ast.Kinds;
import app.core.lang.ast.Node;
import app.core.lang.ast.Result;
import app.core.lang.ast.Source;
import app.core.lang.ast.handler.Handler;

import java.util.List;

/**
 * Every hook returns its last argument unchanged; subclasses override only the ones they need.
 */
public abstract class NodeVisitor {
    /**
     * Java picks the overload at compile time from the kind argument's static type, so passing an
     * untyped null kind would be ambiguous.
     */
    public Result<?> visit(Node node, Kinds.Literal kind, Context context, Result<?> result) {
        return result;
    }

    public Result<?> visit(Node node, Kinds.Call kind, Context context, Result<?> result) {
        return result;
    }

    public Result<?> visit(Node node, Kinds.Block kind, Context context, Result<?> result) {
        return result;
    }

    public Result<?> visit(Node node, Kinds.Loop kind, Context context, Result<?> result) {
        return result;
    }

    public Result<?> visit(Node node, Kinds.Function kind, Context context, Result<?> result) {
        return result;
    }

    public Result<?> visit(Node node, Kinds.Declaration kind, Context context, Result<?> result) {
        return result;
    }

    public Result<?> visit(Node node, Source source, Context context, Result<?> result) {
        return result;
    }

    /**
     * These three-argument overloads differ only in the third parameter's type, so the
     * accumulator's static type selects which hook runs.
     */
    public Result<?> visit(Node baseNode, Context context, Result<?> noneResult) {
        return noneResult;
    }

    public Scope visit(Node baseNode, Context context, Scope scope) {
        return scope;
    }

    public Info visit(Node baseNode, Source source, Info info) {
        return info;
    }

    public List<Handler> visit(Node baseNode, Context context, List<Handler> handlers) {
        return handlers;
    }
}
