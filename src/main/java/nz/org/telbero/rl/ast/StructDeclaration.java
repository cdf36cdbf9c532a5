package nz.org.telbero.rl.ast;

import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.rl.TokenTypes;

/**
 * A struct made from expressions, {@code {a: 1, b.c as d, e}}.  A member is named by {@code name: expression} or
 * {@code expression as name}; a property access without a name takes the name of its last member.
 */
@EqualsAndHashCode(callSuper = false)
public class StructDeclaration extends Expression {

    /**
     * A member of a struct declaration: its name, if one was given, and its expression.
     */
    @EqualsAndHashCode
    public static class Member {

        @Getter private final Optional<Token> name;
        @Getter private final Expression expression;

        public Member(Optional<Token> name, Expression expression) {
            this.name = name;
            this.expression = expression;
        }

        /**
         * The given name or, for a property access, the name of its last member.
         */
        public Optional<String> getKey() {
            return name.map(Token::getValue).or(() -> expression.isA(PropertyAccess.class)
                    .map(pa -> pa.getIdentifiers().get(pa.getIdentifiers().size() - 1).getValue()));
        }

        public String toSource() {
            return name.map(n -> TokenTypes.quoteIdent(n.getValue()) + ": ").orElse("") + expression.toSource();
        }
    }

    private final Token open;
    @Getter private final List<Member> members;
    private final Token close;

    public StructDeclaration(Token open, List<Member> members, Token close) {
        this.open = open;
        this.members = List.copyOf(members);
        this.close = close;
    }

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {
        return Optional.of(Pair.of(open, close));
    }

    @Override
    protected void appendSource(StringBuilder appendTo) {
        appendTo.append('{');
        for (int i = 0; i < members.size(); i++) {
            appendTo.append(i == 0 ? "" : ", ").append(members.get(i).toSource());
        }
        appendTo.append('}');
    }

    @Override
    public <R, D> R accept(ExpressionVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }
}
