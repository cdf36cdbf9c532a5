/*
 * Describes a pipeline step that is referred to by name rather than defined, optionally with a
 * named input. The string constructors build identifier tokens from plain names. The reference is
 * rendered as the identifier, or as the identifier, a dot and the named input. Equality adds a
 * type check to the superclass comparison.
 */
package nz.org.telbero.rl.ast;

import java.util.Optional;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.rl.TokenTypes;

public class StepReference extends StepDeclaration {

    public StepReference(String stepName, String namedInput) {
        super(TokenTypes.identToken(stepName), Optional.of(TokenTypes.identToken(namedInput)));
    }
    
    public StepReference(String stepName) {
        super(TokenTypes.identToken(stepName), Optional.empty());
    }
    
    public StepReference(Token identToken, Optional<Token> aliasToken) {
        super(identToken, aliasToken);
    }

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {
        // The span runs from the identifier to the named input token when there is one, otherwise
        // it covers the identifier alone.
        return Optional.of(Pair.of(identToken, namedInputToken.orElse(identToken)));
    }
    
    
    
    @Override
    protected void appendSource(StringBuilder appendTo) {
        appendTo.append(identToken.rawValue());
        getNamedInput().ifPresent(ni -> appendTo.append(".").append(ni));
    }
    
    @Override
    protected void appendString(StringBuilder appendTo) {
        // The debug string is the same text as the source form.
        appendSource(appendTo);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof StepReference)) return false;
        final StepReference other = (StepReference) o;
        // Checking canEqual on the other object keeps equality symmetric when a subclass narrows
        // it.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof StepReference;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
    
}
