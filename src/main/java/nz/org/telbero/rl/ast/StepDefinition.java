package nz.org.telbero.rl.ast;

import java.util.List;
import java.util.Optional;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.rl.TokenTypes;

/**
 * A step written as a call of the step by its id, with its arguments, and optionally a named input and a name:
 * {@code join(on: a = b).rhs as joined}.
 */
public class StepDefinition extends StepDeclaration {

    private final FunctionCall step;
    private final Optional<Token> nameToken;

    public StepDefinition(FunctionCall step, Optional<Token> nameToken, Optional<Token> namedInputToken) {
        super(step.getIdentifier(), namedInputToken);
        this.step = step;
        this.nameToken = nameToken;
    }

    /**
     * A definition made in code for a step of the given name that has no arguments, such as a stand-in input step.
     */
    public StepDefinition(String name) {
        this(FunctionCall.create(name, List.of()), Optional.of(TokenTypes.identToken(name)), Optional.empty());
    }

    /**
     * The call of the step, with the step's id as the function's name.
     */
    public FunctionCall getStep() {
        return step;
    }

    public Optional<Token> getNameToken() {
        return nameToken;
    }

    /**
     * The name given with {@code as}, if any.
     */
    public Optional<String> getName() {
        return nameToken.map(Token::getValue);
    }

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {
        Token last = nameToken.orElse(namedInputToken.orElse(step.getClosingToken()));
        return Optional.of(Pair.of(identToken, last));
    }

    @Override
    protected void appendSource(StringBuilder appendTo) {
        step.appendSource(appendTo);
        namedInputToken.ifPresent(t -> appendTo.append('.').append(TokenTypes.quoteIdent(t.getValue())));
        nameToken.ifPresent(t -> appendTo.append(" as ").append(TokenTypes.quoteIdent(t.getValue())));
    }

    @Override
    protected void appendString(StringBuilder appendTo) {
        appendSource(appendTo);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof StepDefinition) || !super.equals(o)) {
            return false;
        }
        StepDefinition other = (StepDefinition) o;
        return step.equals(other.step) && nameToken.equals(other.nameToken);
    }

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof StepDefinition;
    }

    @Override
    public int hashCode() {
        return (super.hashCode() * 59 + step.hashCode()) * 59 + nameToken.hashCode();
    }
}
