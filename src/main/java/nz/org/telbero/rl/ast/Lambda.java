package nz.org.telbero.rl.ast;

import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.rl.TokenTypes;

/**
 * A function written in place, {@code x -> x + 1} or {@code (lhs, rhs) -> lhs + rhs}, that a function given it calls
 * with values for its arguments.  Its expression sees the arguments as members, beside those of the scope it was
 * written in.
 */
@EqualsAndHashCode(callSuper = false)
public class Lambda extends Expression {

    @EqualsAndHashCode.Exclude
    @Getter private final Token start;
    @Getter private final List<Token> arguments;
    @Getter private final Expression expression;

    public Lambda(Token start, List<Token> arguments, Expression expression) {
        this.start = start;
        this.arguments = List.copyOf(arguments);
        this.expression = expression;
    }

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {
        return span(Optional.of(Pair.of(start, start)), expression.getBoundary());
    }

    @Override
    public int getPrecedence() {
        return LAMBDA;
    }

    @Override
    protected void appendSource(StringBuilder appendTo) {
        if (arguments.size() == 1) {
            appendTo.append(TokenTypes.quoteIdent(arguments.get(0).getValue()));
        } else {
            appendTo.append('(');
            for (int i = 0; i < arguments.size(); i++) {
                appendTo.append(i == 0 ? "" : ", ").append(TokenTypes.quoteIdent(arguments.get(i).getValue()));
            }
            appendTo.append(')');
        }
        appendTo.append(" -> ");
        expression.appendSource(appendTo);
    }

    @Override
    public <R, D> R accept(ExpressionVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }
}
