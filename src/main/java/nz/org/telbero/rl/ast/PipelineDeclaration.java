package nz.org.telbero.rl.ast;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.Data;
import lombok.NonNull;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.OsUtils;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.pipeline.PipelineProblems;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.pipeline.PipelineMetadata;
import nz.org.telbero.pipeline.StepNamingPolicy;

/**
 * Represents a Pipeline DSL declaration.
 */
public final class PipelineDeclaration extends BaseExpr {

    /**
     * Shared empty pipeline. add and replace copy into new lists, so they work from here, but
     * getFirst, getLast and Found.last(decl) throw on it.
     */
    public static final PipelineDeclaration EMPTY = new PipelineDeclaration(
                                                                            Collections.<StepChain>emptyList());

    @Override
    public Optional<Pair<Token, Token>> getBoundary() {
        // With no chains there is no source span to report.
        if (chains.isEmpty()) {
            return Optional.empty();
        }
        StepChain first = chains.get(0);
        StepChain last = chains.get(chains.size() - 1);
        // Spans from the start of the first chain to the end of the last. If either end chain has
        // no boundary, the whole result is empty.
        return first.getBoundary().flatMap(fl -> last.getBoundary()
                .map(ll -> Pair.of(fl.getLeft(), ll.getRight())));
    }

    /**
     * A located step, together with the chain holding it and the pipeline it came from, so the
     * pipeline can be rebuilt around it.
     */
    @Data
    public static class Found {

        private final PipelineDeclaration pipeline;
        private final StepChain chain;
        private final StepDeclaration step;

        public static Found last(PipelineDeclaration decl, StepChain chain) {
            return new Found(decl, chain, chain.getLast());
        }

        public static Found last(PipelineDeclaration decl) {
            // Throws IndexOutOfBoundsException when the pipeline has no chains.
            return new Found(decl, decl.getLast(), decl.getLast().getLast());
        }

        public PipelineDeclaration append(StepChain newChain) {
            // Returns a new pipeline and leaves this one unchanged. Throws IllegalStateException
            // if the chain is not a member of the pipeline.
            return pipeline.replace(chain, chain.append(newChain));
        }

        public int getChainIndex() {
            // indexOf compares with equals, so the first equal chain wins. Returns -1 if the chain
            // is not a member.
            return pipeline.chains.indexOf(chain);
        }
    }

    /**
     * Find the *first* declaration with the given name
     */
    public Optional<Found> findDefinition(@NonNull String stepName) {
        // Only StepDefinitions can match. References never match, even when their identifier
        // equals stepName.
        return find((c, d) -> d.isA(StepDefinition.class).flatMap(StepDefinition::getName)
                .map(n -> n.equals(stepName))
                .orElse(false));
    }

    /**
     * Find the first declaration matching the given predicate
     */
    public Optional<Found> find(Predicate<StepDeclaration> pred) {
        return find((c, d) -> pred.test(d));
    }

    /**
     * Find the first declaration matching the given predicate
     */
    public Optional<Found> find(BiPredicate<StepChain, StepDeclaration> pred) {
        // Search order is chain by chain, then step by step within each chain, so the earliest
        // step in source order wins.
        for (StepChain chain : chains) {
            for (StepDeclaration decl : chain.getSteps()) {
                if (pred.test(chain, decl)) {
                    return Optional.of(new Found(this, chain, decl));
                }
            }
        }
        return Optional.empty();
    }

    public List<Found> findAll(BiPredicate<StepChain, StepDeclaration> pred) {
        List<Found> collected = new LinkedList<>();
        for (StepChain chain : chains) {
            for (StepDeclaration decl : chain.getSteps()) {
                if (pred.test(chain, decl)) {
                    collected.add(new Found(this, chain, decl));
                }
            }
        }
        return collected;
    }

    /**
     * Replace the chain 'found' with the new chain. This preserves the order of the chains
     */
    public PipelineDeclaration replace(@NonNull StepChain found, @NonNull StepChain newChain)
        throws IllegalStateException {
        // Work on a copy so this declaration is never modified.
        List<StepChain> clone = new ArrayList<>(chains);
        // Matched with equals, so if two chains are equal only the first one is replaced.
        int index = clone.indexOf(found);
        if (index < 0) {
            throw new IllegalStateException("chain not a member of this declaration");
        }
        clone.set(index, newChain);
        return new PipelineDeclaration(clone, metadata);
    }

    /**
     * Find parameter tokens and the steps they are used in. The returned map contains a
     * list of steps for each parameter reference in the DSL
     */
    public Map<ParameterToken, List<StepDefinition>> findParameters() {
        // Each parameter token maps to the distinct steps that use it, in first-use order.
        Map<ParameterToken, List<StepDefinition>> tokens = new LinkedHashMap<>();
        MinimalVisitor<StepDefinition> tokenVisitor = new MinimalVisitor<StepDefinition>() {

            @Override
            public StepDefinition visit(InputChain chain, StepDefinition data) {
                // A chain given to a step (a loop body) has its parameters bound by that step.
                return data;
            }

            @Override
            public StepDefinition visit(ParameterToken parameterToken, StepDefinition data) {
                tokens.compute(parameterToken, (k, v) -> {
                    List<StepDefinition> list = v == null ? new LinkedList<>() : v;
                    // A step that uses the same parameter twice is listed only once.
                    if (!list.contains(data)) {
                        list.add(data);
                    }
                    return list;
                });
                return null;
            }
        };
        Iterator<StepDefinition> iterator = stepDefinitionIterator();

        while (iterator.hasNext()) {
            StepDefinition defn = iterator.next();
            // The enclosing definition is passed as the visitor data, so each token is recorded
            // against its own step.
            defn.getStep().accept(tokenVisitor, defn);
        }
        return tokens;
    }

    /**
     * The parameters of the pipeline, one per name, in the order they are first used.
     */
    public List<ParameterToken> getUniqueParameters() {
        return new ArrayList<>(findParameters().keySet());
    }

    /**
     * Returns the rewritten pipeline and the parameter tokens that had no replacement. The result
     * has the same chains and steps in the same order. References are kept as they are.
     */
    public Pair<PipelineDeclaration, List<ParameterToken>> replaceParameters(Map<String, Expression> replacements) {
        List<StepChain> newChains = new ArrayList<>(chains.size());
        List<ParameterToken> unresolved = new LinkedList<>();
        for (StepChain chain : chains) {
            List<StepDeclaration> steps = chain.getSteps();
            List<StepDeclaration> newSteps = new ArrayList<>(steps.size());
            for (StepDeclaration decl : steps) {
                if (decl instanceof StepReference) {
                    newSteps.add(decl);
                } else {
                    StepDefinition defn = (StepDefinition) decl;
                    // The replaced step must still be a FunctionCall. Otherwise get() throws
                    // NoSuchElementException.
                    FunctionCall replaced = defn.getStep()
                            .accept(new ParameterReplacer(replacements), unresolved)
                            .isA(FunctionCall.class)
                            .get();
                    // Keeps the step name and named input tokens, so only the call expression
                    // changes.
                    newSteps.add(new StepDefinition(replaced, defn.getNameToken(), defn.getNamedInputToken()));
                }
            }
            newChains.add(new StepChain(newSteps));
        }
        return Pair.of(new PipelineDeclaration(newChains, metadata), unresolved);
    }

    /**
     * Return a new pipeline with the given chain added to the end
     */
    public PipelineDeclaration add(@NonNull StepChain toAdd) {
        List<StepChain> newList = new ArrayList<>(chains.size() + 1);
        newList.addAll(chains);
        newList.add(toAdd);
        return new PipelineDeclaration(newList, metadata);
    }

    /**
     * Return a new pipeline with the given pipeline appended
     */
    public PipelineDeclaration add(PipelineDeclaration toAdd) {
        List<StepChain> newList = new ArrayList<>(chains.size() + toAdd.chains.size());
        newList.addAll(chains);
        newList.addAll(toAdd.chains);
        return new PipelineDeclaration(newList, metadata);
    }

    /**
     * Throws IndexOutOfBoundsException when the pipeline is empty.
     */
    public StepChain getFirst() {
        return chains.get(0);
    }

    public StepChain getLast() {
        return chains.get(chains.size() - 1);
    }

    /**
     * Return true if the pipeline declaration is empty
     */
    public boolean isEmpty() {
        return chains.size() == 0;
    }

    @Override
    protected void appendString(StringBuilder appendTo) {
        boolean first = true;
        for (StepChain chain : chains) {
            if (!first) {
                appendTo.append(", ");
            }
            chain.appendString(appendTo);
            first = false;
        }
    }

    @Override
    protected void appendSource(StringBuilder appendTo) {
        boolean first = true;

        for (StepChain chain : chains) {
            if (!first) {
                // Each chain goes on its own line, joined by the platform line separator, with no
                // trailing separator.
                appendTo.append(OsUtils.LINE_SEPARATOR);
            }
            chain.appendSource(appendTo);
            first = false;
        }
    }

    /**
     * Walks the step definitions of every chain in order and skips references. It reads the live
     * chains list, so changes to that list during iteration are seen.
     */
    private class StepDefnIterator implements Iterator<StepDefinition> {

        private int chainIndex = 0;
        private int stepIndex = 0;
        private StepDefinition peeked = null;

        @Override
        public boolean hasNext() {
            // peek without consuming keeps the found step buffered, so repeated hasNext calls do
            // not skip steps.
            return peek(false) != null;
        }

        @Override
        public StepDefinition next() {
            return peek(true);
        }

        private StepDefinition peek(boolean consume) {
            // Keep advancing until a definition is buffered or every chain is exhausted. Empty
            // chains are passed over.
            while (peeked == null && chainIndex < chains.size()) {
                StepChain currentChain = chains.get(chainIndex);
                if (stepIndex >= currentChain.size()) {
                    stepIndex = 0;
                    chainIndex++;
                    continue;
                } else {
                    // stepIndex moves past the step now, so the peeked buffer is the only place
                    // the step is held until it is consumed.
                    StepDeclaration decl = currentChain.getSteps().get(stepIndex++);
                    if (decl instanceof StepDefinition) {
                        peeked = (StepDefinition) decl;
                        break;
                    }
                }
            }
            StepDefinition toReturn = peeked;
            if (consume) {
                if (peeked == null) {
                    // Required by the Iterator contract when next is called after the last
                    // definition.
                    throw new NoSuchElementException();
                }
                peeked = null;
            }
            return toReturn;
        }
    }

    /**
     * Return an iterator over all the step definitions in this pipeline
     */
    public Iterator<StepDefinition> stepDefinitionIterator() {
        return new StepDefnIterator();
    }

    public int size() {
        return chains.size();
    }

    /**
     * The name each step definition of this pipeline has under the given policy.
     */
    public Function<StepDefinition, String> getStepNameFunction(StepNamingPolicy policy) {
        return policy.getStepNameFunction(this);
    }

    /**
     * Checks that no two step definitions have the same name under the given naming, and that the links between
     * the steps make no cycle.
     *
     * @return this declaration, or a failed result describing the first redefinition or cycle found
     */
    public ResultOrProblems<PipelineDeclaration> checkValid(Function<StepDefinition, String> nameFunction) {
        Map<String, StepDefinition> named = new HashMap<>();
        Iterator<StepDefinition> definitions = stepDefinitionIterator();
        while (definitions.hasNext()) {
            StepDefinition definition = definitions.next();
            String name = nameFunction.apply(definition);
            StepDefinition previous = named.putIfAbsent(name, definition);
            if (previous != null) {
                return ResultOrProblems.failed(PipelineProblems.get().stepRedefinition(name,
                        definition.getNameToken().orElse(definition.getIdentToken()).lineno,
                        previous.getNameToken().orElse(previous.getIdentToken()).lineno));
            }
        }
        return detectCycles(nameFunction);
    }

    /**
     * Detect cycles in the pipeline by following the links between steps, depth first, from the
     * start of each chain. Fails if a step is reached that has already been seen on the current path.
     *
     * @return this declaration, or a failed result describing the cycle encountered
     */
    public ResultOrProblems<PipelineDeclaration> detectCycles(StepNamingPolicy policy) {
        return detectCycles(policy.getStepNameFunction(this));
    }

    private ResultOrProblems<PipelineDeclaration> detectCycles(Function<StepDefinition, String> nameFunction) {
        for (StepChain chain : getChains()) {
            // A chain with no links cannot start a path.
            if (chain.getLinkCount() < 1) {
                continue;
            }
            // stack holds the links still to follow, each with the length of the path that ends at its left
            // side. seenSteps is the current path of steps.
            LinkedList<Pair<StepLink, Integer>> stack = new LinkedList<>();
            LinkedList<StepDeclaration> seenSteps = new LinkedList<>();
            // A live view over seenSteps, so removals from the path show up here. Names are
            // recomputed on every access.
            List<String> seen = Lists.transform(seenSteps, s -> stepname(nameFunction, s));
            // Only the chain's first link is a starting point. Later steps are reached through
            // findDescendants, which looks across all chains by name.
            stack.add(Pair.of(chain.getLink(0), 1));
            seenSteps.add(chain.getFirst());

            while (!stack.isEmpty()) {
                //descends the links depth first
                Pair<StepLink, Integer> next = stack.removeLast();
                StepLink stepLink = next.getLeft();
                // back up the path to the left side of this link, leaving the branch followed before
                while (seenSteps.size() > next.getRight()) {
                    seenSteps.removeLast();
                }
                StepDeclaration rhs = stepLink.getRhs();
                String rhsName = stepname(nameFunction, rhs);
                // Reaching a step already on the current path means there is a loop.
                if (seen.contains(rhsName)) {
                    //cycle detected
                    return ResultOrProblems.failed(PipelineProblems.get().cycleDetected(stepLink.toSource(),
                                                                                        stepLink.getChain().lineno,
                                                                                        stepLink.getRhs()
                                                                                                .toSource(),
                                                                                        seenSteps.get(seen.indexOf(rhsName))
                                                                                                .getIdentToken().lineno));
                }
                seenSteps.add(rhs);

                // A step with no name cannot be matched to any descendant, so the search stops
                // here.
                if (rhsName != null) {
                    for (StepLink descendant : findDescendants(nameFunction, rhsName)) {
                        stack.add(Pair.of(descendant, seenSteps.size()));
                    }
                }
            }
        }
        return ResultOrProblems.of(this);
    }

    private String stepname(Function<StepDefinition, String> nameFunction, StepDeclaration step) {
        // Definitions are named by the naming policy. References use their identifier.
        return step.isA(StepDefinition.class).map(nameFunction).orElse(step.getIdent());
    }

    /**
     * Find any steps that depend on the given step
     *
     * @param nameFunction the function to determine the name of the step in the current naming
     *        policy
     * @param preceeds the name of the step that precedes
     */
    private List<StepLink> findDescendants(Function<StepDefinition, String> nameFunction, String preceeds) {
        List<StepLink> descendants = new LinkedList<>();
        for (StepChain stepChain : chains) {
            for (int i = 0; i < stepChain.getLinkCount(); i++) {
                StepLink link = stepChain.getLink(i);
                StepDeclaration lhs = link.getLhs();
                String name = stepname(nameFunction, lhs);
                // The links whose left side is named preceeds. Their right sides are the steps
                // that follow it.
                if (preceeds.equals(name)) {
                    descendants.add(link);
                }
            }
        }
        return descendants;
    }

    /**
     * Two pipelines are equal when their chain lists are equal, element by element and in order.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PipelineDeclaration)) return false;
        final PipelineDeclaration other = (PipelineDeclaration) o;
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$chains = this.getChains();
        final java.lang.Object other$chains = other.getChains();
        if (this$chains == null ? other$chains != null : !this$chains.equals(other$chains)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PipelineDeclaration;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $chains = this.getChains();
        result = result * PRIME + ($chains == null ? 43 : $chains.hashCode());
        return result;
    }

    private final List<StepChain> chains;

    public List<StepChain> getChains() {
        return this.chains;
    }

    private final PipelineMetadata metadata;

    /**
     * Where the pipeline came from and what it is; {@link PipelineMetadata#ANONYMOUS} when it was not read from a
     * resource.
     */
    public PipelineMetadata getMetadata() {
        return this.metadata;
    }

    public PipelineDeclaration withMetadata(PipelineMetadata newMetadata) {
        return new PipelineDeclaration(chains, newMetadata);
    }

    /**
     * The list is stored as given. getChains returns that same list.
     */
    public PipelineDeclaration(final List<StepChain> chains) {
        this(chains, PipelineMetadata.ANONYMOUS);
    }

    public PipelineDeclaration(final List<StepChain> chains, final PipelineMetadata metadata) {
        this.chains = chains;
        this.metadata = metadata;
    }
}
