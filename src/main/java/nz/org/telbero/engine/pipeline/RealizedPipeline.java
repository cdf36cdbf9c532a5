/*
 * Holds a pipeline's realized steps as a dependency graph, in which each step lists the steps it
 * depends on, together with pipeline-level problems and metadata. Start steps, end steps,
 * dependents and failures are all derived by scanning the step list. The methods that change the
 * pipeline (add, addProblems, withMetadata, clone, drainWarnings) return a new pipeline rather
 * than altering this one. Closing the pipeline closes each of its steps.
 */
package nz.org.telbero.engine.pipeline;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.pipeline.PipelineMetadata;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.util.ListUtils;

/**
 * A container that holds the realized steps of a pipeline, along with any problems found
 * while realizing it.
 */
@AllArgsConstructor
@EqualsAndHashCode
@Getter
public class RealizedPipeline implements AutoCloseable {

    private final ExecutionContext context;
    private final PipelineDeclaration ast;
    /**
     * Every step's dependencies are expected to be members of this list; add checks this, and
     * clone relies on it to find each dependency's index.
     */
    private final List<RealizedStep> realizedSteps;
    private final List<Problem> problems;
    private final PipelineMetadata metadata;

    /**
     * Produces a pipeline with no steps and no problems that carries the declaration's metadata.
     */
    public static RealizedPipeline empty(ExecutionContext context, PipelineDeclaration pipeline) {
        return new RealizedPipeline(context, pipeline,List.of());
    }

    public RealizedPipeline(ExecutionContext context, PipelineDeclaration pipeline, List<RealizedStep> steps) {
        this(context, pipeline, steps, Collections.emptyList(), pipeline.getMetadata());
    }

    public RealizedPipeline(ExecutionContext context, PipelineDeclaration pipeline, List<RealizedStep> steps, List<Problem> problems) {
        this(context, pipeline, steps, problems, pipeline.getMetadata());
    }

    /**
     * Every step gets a close attempt even if an earlier one throws, and the exceptions are
     * reported together afterwards, so one failing step does not leave later steps open.
     */
    @Override
    public void close() {
        // close all the realized steps, collecting any exceptions
        List<Exception> failures = Lists.newArrayListWithExpectedSize(0);
        for (RealizedStep step : realizedSteps) {
            try {
                step.close();
            } catch (Exception e) {
                failures.add(e);
            }
        }
        if (!failures.isEmpty()) {
            throw new AutoClosingException(this, failures);
        }
    }


    /**
     * Start steps are those with no dependencies; with B depending on A and C depending on B, only
     * A is a start step.
     */
    public Set<RealizedStep> getStartSteps() {
        return realizedSteps.stream()
                .filter(RealizedStep::hasNoDependencies)
                .collect(Collectors.toSet());
    }


    /**
     * End steps are the ones no other step depends on: each dependency of each step is removed
     * from the full set, so with B and C both depending on A the result is {B, C}. Set membership
     * uses RealizedStep equality, which ignores results.
     */
    public Set<RealizedStep> getEndSteps() {
        Set<RealizedStep> set = new HashSet<>(realizedSteps);
        for (RealizedStep realizedStep : realizedSteps) {
            realizedStep.getDependencies().forEach(set::remove);
        }
        return set;
    }

    /**
     * Only direct dependents are returned, not steps further downstream.
     */
    public Set<RealizedStep> getDependents(RealizedStep step) {
        Set<RealizedStep> dependents = new HashSet<>();
        for (RealizedStep realizedStep : realizedSteps) {
            if (realizedStep.getDependencies().contains(step)) {
                dependents.add(realizedStep);
            }
        }
        return dependents;
    }

    public List<Problem> getProblems() {
        return problems;
    }

    /**
     * Collects pipeline-level errors, then one problem per directly failed step; a step that fails
     * only because a dependency failed is skipped, so with B depending on a failed A only A's
     * problem appears.
     */
    public List<Problem> getFailures() {
        List<Problem> failures = Lists.newArrayList();

        // always add any problems defined at the pipeline level to the results:
        problems.stream().filter(Problems::isError).forEach(failures::add);

        for (RealizedStep step : realizedSteps) {
            if (step.isDirectlyFailed()) {
                step.getFailureProblem().ifPresent(p -> failures.add(p));
            }
        }
        return failures;
    }

    /**
     * Rebuilds the whole failure list on each call.
     */
    public boolean hasFailures() {
        return !getFailures().isEmpty();
    }

    public Optional<RealizedStep> getStep(String stepName) {
        for (RealizedStep realizedStep : realizedSteps) {
            if (realizedStep.getName().equals(stepName)) {
                return Optional.of(realizedStep);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns a clone of this pipeline, with copies of each step's parameters and dependencies, so
     * that the clone can be traversed and mutated without affecting this pipeline.
     */
    @Override
    public RealizedPipeline clone() {

        // Dependency lists are copied into new ArrayLists because the private clone rewrites them
        // in place with ListIterator.set, which needs a modifiable list separate from the original
        // step's.
        return clone(
                stepToCopy -> new RealizedStep(
                        stepToCopy.getExecutionContext(),
                        stepToCopy.getName(),
                        stepToCopy.getImplementation(),
                        stepToCopy.getAst(),
                        stepToCopy.getResult(),
                        new HashMap<>(stepToCopy.getBoundParameters()),
                        new ArrayList<>(stepToCopy.getDependencies()),
                        stepToCopy.getProduces()
                ),
                new ArrayList<>(problems)
        );
    }



    /**
     * Applies the given cloner to all the realized steps, then constructs a new RealizedPipeline whose
     * steps' dependencies point at the cloned steps.
     */
    private RealizedPipeline clone(Function<RealizedStep, RealizedStep> stepCloner, List<Problem> newProblems) {

        // Clones are kept in the same order as realizedSteps, so index i in both lists refers to
        // the same step.
        List<RealizedStep> clonedSteps = new ArrayList<>(realizedSteps.size());
        for (RealizedStep toCopy : realizedSteps) {
            clonedSteps.add(stepCloner.apply(toCopy));
        }

        for (RealizedStep clonedStep : clonedSteps) {
            ListIterator<RealizedStep> dependencies = clonedStep.getDependencies().listIterator();
            while (dependencies.hasNext()) {
                // replace the original dependency with its clone, found at the same index
                RealizedStep originalDependency = dependencies.next();
                // indexOf matches by equality and gives -1 for a dependency outside this pipeline,
                // which would make the get below throw.
                int index = realizedSteps.indexOf(originalDependency);
                RealizedStep clonedDependency = clonedSteps.get(index);
                dependencies.set(clonedDependency);
            }
        }

        // Context, declaration and metadata carry over unchanged; only the steps and problems
        // differ.
        return new RealizedPipeline(context, ast, clonedSteps, newProblems, metadata);
    }

    /**
     * Drains any warnings from the pipeline and all realized steps into the given consumer, returning a
     * clone of this pipeline without them.
     */
    public RealizedPipeline drainWarnings(Consumer<Problem> problemConsumer) {

        // don't drain if we have failures
        if (this.hasFailures()) {
            // With failures present nothing is passed to the consumer, and this same pipeline is
            // returned with its warnings.
            return this;
        }

        // Pipeline-level warnings go to the consumer first, and the returned clone gets an empty
        // problem list in their place.
        this.problems.stream().filter(p -> !p.isError()).forEach(problemConsumer::accept);
        return clone(stepToCopy ->
                        new RealizedStep(
                                stepToCopy.getExecutionContext(),
                                stepToCopy.getName(),
                                stepToCopy.getImplementation(),
                                stepToCopy.getAst(),
                                // step warnings are wrapped in a problem found with the step's ast
                                stepToCopy.getResult().drainWarnings(
                                        problemConsumer,
                                        (severity, ps) -> Problems.foundWith(stepToCopy.getAst(), ps)
                                ),
                                new HashMap<>(stepToCopy.getBoundParameters()),
                                new ArrayList<>(stepToCopy.getDependencies()),
                                stepToCopy.getProduces()
                        ),
                Collections.emptyList()
        );
    }


    public PipelineMetadata getMetadata() {
        return this.metadata;
    }

    /**
     * The new pipeline holds the same step and problem lists; only the metadata differs.
     */
    public RealizedPipeline withMetadata(PipelineMetadata newMetadata) {
        return new RealizedPipeline(context, ast, realizedSteps, problems, newMetadata);
    }

    /**
     * Names are compared with equals but dependencies by identity, so each dependency must be the
     * very step object held here; an equal copy, such as a step from a clone, is rejected.
     */
    public RealizedPipeline add(RealizedStep newStep) {
        // check names unique:
        for (RealizedStep existing : realizedSteps) {
            if (newStep.getName().equals(existing.getName())) {
                throw new IllegalArgumentException("Can not add step %s, name '%s' is not unique, already taken by %s".formatted(newStep, newStep.getName(), existing));
            }
        }

        // check all the dependencies are in the set
        for (RealizedStep depStep : newStep.getDependencies()) {
            boolean found = false;
            for (RealizedStep existingStep : realizedSteps) {
                if (existingStep == depStep) {
                    found = true; break;
                }
            }
            if (!found) {
                throw new IllegalArgumentException("Step %s refers to a dependency not in this pipeline: %s".formatted(newStep, depStep));
            }
        }

        // The new step goes at the end of the list, after every step it depends on.
        return new RealizedPipeline(context, ast, ListUtils.append(realizedSteps, newStep), problems, metadata);
    }

    /**
     * Pipeline-level problems are appended after the existing ones, and the steps are left as they
     * are.
     */
    public RealizedPipeline addProblems(List<Problem> newProblems) {
        return new RealizedPipeline(context, ast, realizedSteps, ListUtils.concat(problems, newProblems), metadata);
    }

    public RealizedPipeline addProblems(Problem...rest) {
        return new RealizedPipeline(context, ast, realizedSteps, ListUtils.concat(problems, List.of(rest)), metadata);
    }

    /**
     * True when there are no steps, even if problems have been recorded.
     */
    public boolean isEmpty() { return realizedSteps.isEmpty(); }
}
