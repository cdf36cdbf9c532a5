/*
 * A list literal holds its elements and the bracket tokens it was parsed from. The brackets serve
 * only for the boundary and have no getters. `ParameterReplacer` rebuilds lists from that
 * boundary.
 */
package nz.org.telbero.rl.ast;

import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;

/**
 * A list made from expressions, {@code [1, 2, 3]}.
 */
@EqualsAndHashCode(callSuper = false)
public class ListDeclaration extends Expression {

    private final Token open;
    @Getter private final List<Expression> elements;
    private final Token close;

    public ListDeclaration(Token open, List<Expression> elements, Token close) {
        this.open = open;
        // An unmodifiable copy, so later changes to the caller's list do not reach this node.
        this.elements = List.copyOf(elements);
        this.close = close;
    }

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {
        return Optional.of(Pair.of(open, close));
    }

    @Override
    protected void appendSource(StringBuilder appendTo) {
        appendTo.append('[');
        for (int i = 0; i < elements.size(); i++) {
            appendTo.append(i == 0 ? "" : ", ");
            // Elements are written without added parentheses and joined with `, `; an empty list
            // gives `[]`.
            elements.get(i).appendSource(appendTo);
        }
        appendTo.append(']');
    }

    @Override
    public <R, D> R accept(ExpressionVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }
}
