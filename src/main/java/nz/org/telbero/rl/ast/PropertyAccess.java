/*
 * Holds a member path, optionally reached from a receiver expression, as a node of the expression
 * tree. It can grow one member at a time, reports the token span it covers, and writes itself back
 * as source with each name quoted by TokenTypes; the receiver comes first in both.
 */
package nz.org.telbero.rl.ast;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.rl.TokenTypes;

/**
 * A path of members, {@code a.b.c}: of the input (the scope) when there is no receiver, otherwise of the receiver's
 * value, e.g. {@code rs_foreach_body().item}.
 */
@EqualsAndHashCode(callSuper = false)
public class PropertyAccess extends Expression {

    @Getter private final Optional<Expression> receiver;
    @Getter private final List<Token> identifiers;

    public PropertyAccess(Optional<Expression> receiver, List<Token> identifiers) {
        this.receiver = receiver;
        // At least one identifier is needed, since getBoundary reads the first and last.
        this.identifiers = List.copyOf(identifiers);
    }

    /**
     * This path, one member deeper.
     */
    public PropertyAccess and(String member) {
        // The stored list is immutable, so it is copied to add to it; the receiver is kept, so
        // {@code r().item} with "x" becomes {@code r().item.x}.
        List<Token> longer = new ArrayList<>(identifiers);
        longer.add(TokenTypes.identToken(member));
        return new PropertyAccess(receiver, longer);
    }

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {
        Optional<Pair<Token, Token>> last = Optional.of(Pair.of(identifiers.get(0), identifiers.get(identifiers.size() - 1)));
        // With a receiver, its boundary is joined through span with the span of the identifiers,
        // first to last.
        return receiver.isPresent() ? span(receiver.get().getBoundary(), last) : last;
    }

    @Override
    protected void appendSource(StringBuilder appendTo) {
        receiver.ifPresent(r -> {
            // The receiver is written with PRIMARY as the precedence it must fit, then the dot
            // that leads to the first identifier.
            appendSource(appendTo, r, PRIMARY);
            appendTo.append('.');
        });
        for (int i = 0; i < identifiers.size(); i++) {
            appendTo.append(i == 0 ? "" : ".").append(TokenTypes.quoteIdent(identifiers.get(i).getValue()));
        }
    }

    @Override
    public <R, D> R accept(ExpressionVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }
}
