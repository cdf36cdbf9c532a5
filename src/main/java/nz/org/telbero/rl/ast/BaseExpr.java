package nz.org.telbero.rl.ast;

import java.util.Optional;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;

/**
 * A node of the language's syntax tree: it knows the first and last tokens it was parsed from (if it was) and writes
 * itself back out as source text.
 */
public abstract class BaseExpr {

    /**
     * The first and last tokens of this node.
     */
    public abstract Optional<Pair<Token, Token>> getBoundary();

    /**
     * Appends a description of this node, for logs and debugging.
     */
    protected abstract void appendString(StringBuilder appendTo);

    /**
     * Appends this node as source text that parses back to an equal node.
     */
    protected abstract void appendSource(StringBuilder appendTo);

    public String toSource() {
        StringBuilder builder = new StringBuilder();
        appendSource(builder);
        return builder.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        appendString(builder);
        return builder.toString();
    }
}
