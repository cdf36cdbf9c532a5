/*
 * A literal is a single token, and both its source form and its precedence are derived from that
 * token's type and value.
 */
package nz.org.telbero.rl.ast;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.rl.TokenTypes;

/**
 * A literal: an integer, a floating point number, text, {@code true}, {@code false} or {@code null}.  Its token's type
 * tells which.
 */
@EqualsAndHashCode(callSuper = false)
public class Constant extends Expression {

    @Getter private final Token token;

    public Constant(Token token) {
        this.token = token;
    }

    public static Constant integer(long value) {
        // The token is built without a source location, and a negative value gives text starting
        // with `-`.
        return new Constant(Token.token(TokenTypes.INTEGER, Long.toString(value)));
    }

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {
        return Optional.of(Pair.of(token, token));
    }

    @Override
    public int getPrecedence() {
        // A negative literal such as `-3` ranks as `UNARY`, so a place that needs a primary writes
        // it in parentheses.
        return token.getValue().startsWith("-") ? UNARY : PRIMARY;
    }

    @Override
    protected void appendSource(StringBuilder appendTo) {
        // `TEXT` values are stored unquoted and are re-quoted with escapes; numbers, `true`,
        // `false` and `null` are written as they are.
        appendTo.append(token.is(TokenTypes.TEXT) ? TokenTypes.quoteText(token.getValue()) : token.getValue());
    }

    @Override
    public <R, D> R accept(ExpressionVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }
}
