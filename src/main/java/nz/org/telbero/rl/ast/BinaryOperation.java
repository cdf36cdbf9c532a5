/*
 * A binary operator node holds its two operands and the operator token, and its precedence is
 * looked up from that token's type. `precedenceOf` also works on bare token types and returns -1
 * for any type that is not a binary operator. When written back as source, the left operand may
 * share the node's precedence but the right one must bind tighter, so left-grouped chains need no
 * parentheses while right-grouped ones keep them.
 */
package nz.org.telbero.rl.ast;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.dsl.TokenType;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.rl.TokenTypes;

/**
 * An operator between two expressions, {@code lhs <operator> rhs}: arithmetic ({@code + - * /}), comparison
 * ({@code = != < <= > >=}) or boolean ({@code and or}).  Operators of one precedence group to the left.
 */
@EqualsAndHashCode(callSuper = false)
public class BinaryOperation extends Expression {

    @Getter private final Expression lhs;
    @Getter private final Token operator;
    @Getter private final Expression rhs;

    public BinaryOperation(Expression lhs, Token operator, Expression rhs) {
        this.lhs = lhs;
        this.operator = operator;
        this.rhs = rhs;
    }

    /**
     * The precedence of a binary operator, or -1 for a token that is not one.
     */
    public static int precedenceOf(TokenType type) {
        // Levels come from the constants of `Expression`: `OR` is loosest and `MULTIPLICATIVE`
        // tightest among binary operators.
        if (type == TokenTypes.OR) {
            return OR;
        } else if (type == TokenTypes.AND) {
            return AND;
        } else if (type == TokenTypes.EQ || type == TokenTypes.NE || type == TokenTypes.LT || type == TokenTypes.LE
                || type == TokenTypes.GT || type == TokenTypes.GE) {
            return COMPARISON;
        } else if (type == TokenTypes.PLUS || type == TokenTypes.MINUS) {
            return ADDITIVE;
        } else if (type == TokenTypes.STAR || type == TokenTypes.SLASH) {
            return MULTIPLICATIVE;
        }
        // -1 is below `LAMBDA` (0), so a non-operator ranks below every real precedence.
        return -1;
    }

    @Override
    public int getPrecedence() {
        return precedenceOf(operator.type);
    }

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {
        // Empty when either operand has no boundary.
        return span(lhs.getBoundary(), rhs.getBoundary());
    }

    @Override
    protected void appendSource(StringBuilder appendTo) {
        // With precedence 5 for `-`, the tree for `(a - b) - c` is written `a - b - c`. For `a -
        // (b - c)`, the right side has 5, which is less than 6, so its parentheses are kept.
        appendSource(appendTo, lhs, getPrecedence());
        appendTo.append(' ').append(operator.getValue()).append(' ');
        appendSource(appendTo, rhs, getPrecedence() + 1);
    }

    @Override
    public <R, D> R accept(ExpressionVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }
}
