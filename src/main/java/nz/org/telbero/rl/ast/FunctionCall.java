/*
 * A call node keeps its name token, an unmodifiable copy of its arguments and its closing token.
 * Its boundary runs from the name to that closing token. Each argument holds an optional keyword
 * token and an expression. `create` builds a call with no source positions, and writing back as
 * source quotes any name or keyword that could not be written bare.
 */
package nz.org.telbero.rl.ast;

import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.rl.TokenTypes;

/**
 * A call of a function by name, {@code name(a, b, key: c)}, with positional arguments first and then keyword
 * arguments.
 */
@EqualsAndHashCode(callSuper = false)
public class FunctionCall extends Expression {

    /**
     * An argument of a call: an expression, given by position or with a keyword, {@code key: expression}.
     */
    @EqualsAndHashCode
    public static class Argument {

        /**
         * Empty for a positional argument.
         */
        @Getter private final Optional<Token> keyword;
        @Getter private final Expression expression;

        public Argument(Optional<Token> keyword, Expression expression) {
            this.keyword = keyword;
            this.expression = expression;
        }

        public Argument(Expression expression) {
            this(Optional.empty(), expression);
        }

        /**
         * The same as {@link #getExpression()}.
         */
        public Expression getValue() {
            return expression;
        }

        /**
         * The keyword's text, or empty for a positional argument.
         */
        public Optional<String> getName() {
            return keyword.map(Token::getValue);
        }

        public String toSource() {
            // Keywords are quoted like identifiers, so a keyword written `as` comes out as `"as":
            // x`.
            return keyword.map(k -> TokenTypes.quoteIdent(k.getValue()) + ": ").orElse("") + expression.toSource();
        }

        @Override
        public String toString() {
            return toSource();
        }
    }

    @Getter private final Token identifier;
    @Getter private final List<Argument> arguments;
    @Getter private final Token closingToken;

    public FunctionCall(Token identifier, List<Argument> arguments, Token closingToken) {
        this.identifier = identifier;
        // `List.copyOf` gives an unmodifiable copy and rejects null elements.
        this.arguments = List.copyOf(arguments);
        this.closingToken = closingToken;
    }

    public static FunctionCall create(String name, List<Argument> arguments) {
        // Both tokens are synthesized; the name token from `identToken` carries an unknown
        // location.
        return new FunctionCall(TokenTypes.identToken(name), arguments, Token.token(TokenTypes.RPAREN, ")"));
    }

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {
        return Optional.of(Pair.of(identifier, closingToken));
    }

    @Override
    protected void appendSource(StringBuilder appendTo) {
        appendTo.append(TokenTypes.quoteIdent(identifier.getValue())).append('(');
        for (int i = 0; i < arguments.size(); i++) {
            // Arguments are joined with `, ` and written without extra parentheses; with no
            // arguments the result is `name()`.
            appendTo.append(i == 0 ? "" : ", ").append(arguments.get(i).toSource());
        }
        appendTo.append(')');
    }

    @Override
    public <R, D> R accept(ExpressionVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }
}
