/*
 * Base class for the steps of a chain, holding an identifier token and an optional named input
 * token, which callers read either as tokens or as their string values. Equality and hashing cover
 * both tokens. canEqual lets a subclass such as StepReference limit equality to its own kind.
 */
package nz.org.telbero.rl.ast;

import java.util.Optional;

import nz.org.telbero.dsl.Token;

/**
 * A step in a chain: an identifier token plus an optional named input token.
 */
public abstract class StepDeclaration extends BaseExpr {

    /**
     * Empty when the step has no named input. Otherwise it is the named input token's value.
     */
    public Optional<String> getNamedInput() {
        return namedInputToken.map(t -> t.getValue());
    }
    
    /**
     * PipelineDeclaration uses this value as a reference's name when it builds links and looks for
     * cycles.
     */
    public String getIdent() {
        return identToken.getValue();
    }

    /**
     * A typed narrowing. Returns empty rather than throwing when this step is not of the given
     * class.
     */
    public <T extends StepDeclaration> Optional<T> isA(Class<T> test) {
        return test.isInstance(this) ? Optional.of(test.cast(this)) : Optional.empty();
    }

    /**
     * Pass Optional.empty() rather than null for no named input, because getNamedInput calls map
     * on this field.
     */
    public StepDeclaration(final Token identToken,
                           final Optional<Token> namedInputToken) {
        this.identToken = identToken;
        this.namedInputToken = namedInputToken;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof StepDeclaration)) return false;
        final StepDeclaration other = (StepDeclaration) o;
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$identToken = this.identToken;
        final java.lang.Object other$identToken = other.identToken;
        // Tokens are compared with Token.equals, so both the identifier and the named input token
        // must match. A null field equals only null.
        if (this$identToken == null ? other$identToken != null : !this$identToken.equals(other$identToken)) return false;
        final java.lang.Object this$namedInputToken = this.namedInputToken;
        final java.lang.Object other$namedInputToken = other.namedInputToken;
        if (this$namedInputToken == null ? other$namedInputToken != null : !this$namedInputToken.equals(other$namedInputToken)) return false;
        return true;
    }
    
    /**
     * Lets a subclass refuse equality with other kinds of step, so equals stays symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof StepDeclaration;
    }
    
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal steps get equal hashes. A null
        // field adds 43.
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $identToken = this.identToken;
        result = result * PRIME + ($identToken == null ? 43 : $identToken.hashCode());
        final java.lang.Object $namedInputToken = this.namedInputToken;
        result = result * PRIME + ($namedInputToken == null ? 43 : $namedInputToken.hashCode());
        return result;
    }
    
    
    protected final Token identToken;
    protected final Optional<Token> namedInputToken;
    public Token getIdentToken() {
        return this.identToken;
    }
    public Optional<Token> getNamedInputToken() {
        return this.namedInputToken;
    }
}
