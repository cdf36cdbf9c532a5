package nz.org.telbero.rl.ast;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;

/**
 * A chain of steps given as the argument of a step, such as the body of a loop: {@code in -> select({*, $item as
 * item})}.  When it starts with a reference, that step stands for the input of the step it is given to.
 */
@EqualsAndHashCode(callSuper = false)
public class InputChain extends Expression {

    @Getter private final StepChain chain;

    public InputChain(StepChain chain) {
        this.chain = chain;
    }

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {
        return chain.getBoundary();
    }

    @Override
    public int getPrecedence() {
        return LAMBDA;
    }

    @Override
    protected void appendSource(StringBuilder appendTo) {
        chain.appendSource(appendTo);
    }

    @Override
    public <R, D> R accept(ExpressionVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }
}
