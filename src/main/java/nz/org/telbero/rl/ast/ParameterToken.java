package nz.org.telbero.rl.ast;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;

/**
 * A parameter of a pipeline, written {@code $name}, that is replaced by a value given for it.  Parameters are equal
 * when they have the same name.
 */
@EqualsAndHashCode(callSuper = false)
public class ParameterToken extends Expression {

    @Getter private final Token token;

    public ParameterToken(Token token) {
        this.token = token;
    }

    /**
     * The parameter's name, without the {@code $}.
     */
    public String getValue() {
        return token.getValue();
    }

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {
        return Optional.of(Pair.of(token, token));
    }

    @Override
    protected void appendSource(StringBuilder appendTo) {
        appendTo.append('$').append(token.getValue());
    }

    @Override
    public <R, D> R accept(ExpressionVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }
}
