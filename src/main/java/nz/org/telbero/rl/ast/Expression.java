package nz.org.telbero.rl.ast;

import java.util.Optional;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;

/**
 * An expression of the language.  Expressions are immutable and equal when they have the same structure and tokens,
 * wherever they were written.
 */
public abstract class Expression extends BaseExpr {

    /**
     * How tightly an expression binds, from a lambda (loosest) to a primary such as a constant or a call (tightest).
     * Sub-expressions that bind less tightly than their place needs are written in parentheses.
     */
    public static final int LAMBDA = 0;
    public static final int OR = 1;
    public static final int AND = 2;
    public static final int NOT = 3;
    public static final int COMPARISON = 4;
    public static final int ADDITIVE = 5;
    public static final int MULTIPLICATIVE = 6;
    public static final int UNARY = 7;
    public static final int PRIMARY = 8;

    public <T extends Expression> Optional<T> isA(Class<T> type) {
        return type.isInstance(this) ? Optional.of(type.cast(this)) : Optional.empty();
    }

    public abstract <R, D> R accept(ExpressionVisitor<R, D> visitor, D data);

    public int getPrecedence() {
        return PRIMARY;
    }

    /**
     * An expression is described by its source.
     */
    @Override
    protected void appendString(StringBuilder appendTo) {
        appendSource(appendTo);
    }

    /**
     * Appends the expression, in parentheses when it binds less tightly than the given precedence.
     */
    protected static void appendSource(StringBuilder appendTo, Expression expression, int precedence) {
        if (expression.getPrecedence() < precedence) {
            appendTo.append('(');
            expression.appendSource(appendTo);
            appendTo.append(')');
        } else {
            expression.appendSource(appendTo);
        }
    }

    protected static Optional<Pair<Token, Token>> span(Optional<Pair<Token, Token>> first,
            Optional<Pair<Token, Token>> last) {
        return first.flatMap(f -> last.map(l -> Pair.of(f.getLeft(), l.getRight())));
    }
}
