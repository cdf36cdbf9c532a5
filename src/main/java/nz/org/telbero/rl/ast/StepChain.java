package nz.org.telbero.rl.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.rl.TokenTypes;

/**
 * Steps joined by links, {@code a -> b -> c}: each step takes the one before it as its input.  Written on one line.
 */
public class StepChain extends BaseExpr {

    private final List<StepDeclaration> steps;
    private final List<Token> links;

    /**
     * A chain of the given steps, linked by {@code ->}.
     */
    public StepChain(List<StepDeclaration> steps) {
        this(steps, Collections.nCopies(Math.max(steps.size() - 1, 0), Token.token(TokenTypes.ARROW, "->")));
    }

    /**
     * A chain of the given steps, with the link tokens between them as they were written.
     */
    public StepChain(List<StepDeclaration> steps, List<Token> links) {
        if (links.size() != Math.max(steps.size() - 1, 0)) {
            throw new IllegalArgumentException("a chain of " + steps.size() + " steps has " + links.size() + " links");
        }
        this.steps = List.copyOf(steps);
        this.links = List.copyOf(links);
    }

    public List<StepDeclaration> getSteps() {
        return steps;
    }

    public int size() {
        return steps.size();
    }

    public StepDeclaration getFirst() {
        return steps.get(0);
    }

    public StepDeclaration getLast() {
        return steps.get(steps.size() - 1);
    }

    public int getLinkCount() {
        return links.size();
    }

    /**
     * The link from step {@code index} to the step after it.
     */
    public StepLink getLink(int index) {
        return new StepLink(steps.get(index), links.get(index), steps.get(index + 1));
    }

    /**
     * This chain with the given chain's steps after its own, linked from this chain's last step.
     */
    public StepChain append(StepChain other) {
        List<StepDeclaration> newSteps = new ArrayList<>(steps);
        newSteps.addAll(other.steps);
        List<Token> newLinks = new ArrayList<>(links);
        if (!steps.isEmpty() && !other.steps.isEmpty()) {
            newLinks.add(Token.token(TokenTypes.ARROW, "->"));
        }
        newLinks.addAll(other.links);
        return new StepChain(newSteps, newLinks);
    }

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {
        if (steps.isEmpty()) {
            return Optional.empty();
        }
        return getFirst().getBoundary().flatMap(f -> getLast().getBoundary().map(l -> Pair.of(f.getLeft(), l.getRight())));
    }

    @Override
    protected void appendString(StringBuilder appendTo) {
        for (int i = 0; i < steps.size(); i++) {
            appendTo.append(i == 0 ? "" : " -> ");
            steps.get(i).appendString(appendTo);
        }
    }

    @Override
    protected void appendSource(StringBuilder appendTo) {
        for (int i = 0; i < steps.size(); i++) {
            appendTo.append(i == 0 ? "" : " " + links.get(i - 1).getValue() + " ");
            steps.get(i).appendSource(appendTo);
        }
    }

    /**
     * Chains are equal when their steps are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof StepChain && ((StepChain) o).steps.equals(steps);
    }

    @Override
    public int hashCode() {
        return steps.hashCode();
    }
}
