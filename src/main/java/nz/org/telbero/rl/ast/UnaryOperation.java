/*
 * Holds a prefix operator and its operand, and gives its precedence, token span and source text.
 */
package nz.org.telbero.rl.ast;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.rl.TokenTypes;

/**
 * An operator before an expression: {@code -x} or {@code not x}.
 */
@EqualsAndHashCode(callSuper = false)
public class UnaryOperation extends Expression {

    @Getter private final Token operator;
    @Getter private final Expression operand;

    public UnaryOperation(Token operator, Expression operand) {
        this.operator = operator;
        this.operand = operand;
    }

    @Override
    public int getPrecedence() {
        // The {@code not} operator has its own precedence, NOT; any other operator, such as {@code
        // -}, takes UNARY.
        return operator.is(TokenTypes.NOT) ? NOT : UNARY;
    }

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {
        // The span runs from the operator token to the end of the operand's boundary.
        return span(Optional.of(Pair.of(operator, operator)), operand.getBoundary());
    }

    @Override
    protected void appendSource(StringBuilder appendTo) {
        // Only the word operator gets a space, so {@code not x} stays two words while {@code -x}
        // is written without a gap.
        appendTo.append(operator.getValue()).append(operator.is(TokenTypes.NOT) ? " " : "");
        appendSource(appendTo, operand, getPrecedence());
    }

    @Override
    public <R, D> R accept(ExpressionVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }
}
