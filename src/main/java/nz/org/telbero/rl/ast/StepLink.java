/*
 * Represents one link in a chain: a left step, the operator token written between the two steps,
 * and a right step. When PipelineDeclaration looks for cycles, it matches the left side by name to
 * find the steps that follow and walks on through the right side. On a cycle it reports the link's
 * source and the operator token's line number. Rendering writes each side around the operator's
 * value, and equality and hashing cover all three parts.
 */
package nz.org.telbero.rl.ast;

import java.util.Optional;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;

/**
 * A single link between two steps. chain is the operator token written between them.
 */
public class StepLink extends BaseExpr {

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {            
        // Spans from the start of lhs to the end of rhs. The result is empty if either side has no
        // boundary.
        return lhs.getBoundary().flatMap(l -> rhs.getBoundary().map(r -> Pair.of(l.getLeft(), r.getRight())));
    }                
        
    @Override
    protected void appendString(StringBuilder appendTo) {
        lhs.appendString(appendTo);
        // Written as lhs, one space, the operator's value, one space, then rhs.
        appendTo.append(" ").append(chain.getValue()).append(" ");
        rhs.appendString(appendTo);
    }

    @Override
    protected void appendSource(StringBuilder appendTo) {
        // Same layout as appendString, but each side is written in its source form. For example,
        // references a and b around an operator with value v give "a v b".
        lhs.appendSource(appendTo);
        appendTo.append(" ").append(chain.getValue()).append(" ");
        rhs.appendSource(appendTo);
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof StepLink)) return false;
        final StepLink other = (StepLink) o;
        // Without this check, a subclass that overrides canEqual could be equal to a StepLink in
        // one direction only.
        if (!other.canEqual(this)) return false;
        // Compares lhs, then the operator token, then rhs. Each part must be equal, and a null
        // part equals only null.
        final java.lang.Object this$lhs = this.getLhs();
        final java.lang.Object other$lhs = other.getLhs();
        if (this$lhs == null ? other$lhs != null : !this$lhs.equals(other$lhs)) return false;
        final java.lang.Object this$chain = this.getChain();
        final java.lang.Object other$chain = other.getChain();
        if (this$chain == null ? other$chain != null : !this$chain.equals(other$chain)) return false;
        final java.lang.Object this$rhs = this.getRhs();
        final java.lang.Object other$rhs = other.getRhs();
        if (this$rhs == null ? other$rhs != null : !this$rhs.equals(other$rhs)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof StepLink;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, in the same order.
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $lhs = this.getLhs();
        result = result * PRIME + ($lhs == null ? 43 : $lhs.hashCode());
        final java.lang.Object $chain = this.getChain();
        result = result * PRIME + ($chain == null ? 43 : $chain.hashCode());
        final java.lang.Object $rhs = this.getRhs();
        result = result * PRIME + ($rhs == null ? 43 : $rhs.hashCode());
        return result;
    }

    private final StepDeclaration lhs;
    /**
     * This is the operator token, not a StepChain. PipelineDeclaration reads its lineno when it
     * reports a cycle.
     */
    private final Token chain;
    private final StepDeclaration rhs;

    /**
     * Fields are stored as given. getBoundary, appendString and appendSource call methods on lhs
     * and rhs directly, so both must be non-null before those are used.
     */
    public StepLink(final StepDeclaration lhs, final Token chain, final StepDeclaration rhs) {
        this.lhs = lhs;
        this.chain = chain;
        this.rhs = rhs;
    }

    public StepDeclaration getLhs() {
        return this.lhs;
    }

    public Token getChain() {
        return this.chain;
    }

    public StepDeclaration getRhs() {
        return this.rhs;
    }
    
    
}
