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
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;

/**
 * A Pipeline where each individual step is realised - that is, during a Realization phase,
 * each step has been configured with their parameters, and dependencies have been checked/connected.
 * In practice a RealizedPipeline is an ordered list of RealizedSteps.
 *
 * A RealizedStep can be executed by Engine/Job to produce data.
 * A RealizedStep can hold a Problem/Failure if the realisation could not be initialised.
 */

@EqualsAndHashCode
@AllArgsConstructor
public class RealizedPipeline implements AutoCloseable {

    /**
     * Contextual information about the current context of the Pipeline, e.g. its ApiKey
     * and ProblemReporter
     */
    @Getter
    private final ExecutionContext context;

    /**
     * AST for the pipeline.
     */
    @Getter
    private final PipelineDeclaration ast;

    /**
     * Realized steps, which include details about how to construct the
     * StepImplRunner, and how to connect to other RealizedSteps for inputs.
     */
    @Getter
    private final List<RealizedStep> realizedSteps;

    /**
     * Problems not specific to one step, but related to the overall construction
     * of the pipeline (for example, duplicate names between different steps,
     * or references to unknown steps)
     */
    private final List<Problem> problems;
    
    /**
     * Additional information provided by the modelling-layer about this pipeline. This
     * can include details about the pipeline's authors, a creation date, etc. This 
     * information may be interesting to some engine tasks, such as supporting a list
     * of simple scape packages found on the file system.
     */
    private final PipelineMetadata metadata;


    public static RealizedPipeline empty(ExecutionContext context, PipelineDeclaration pipeline) {
        return new RealizedPipeline(context, pipeline, List.of());
    }

    public RealizedPipeline(ExecutionContext context, PipelineDeclaration pipeline, List<RealizedStep> steps) {
        // Metadata is read from the declaration, so a null pipeline throws NullPointerException
        // here. The problem list is empty.
        this(context, pipeline, steps, Collections.emptyList(), pipeline.getMetadata());
    }

    public RealizedPipeline(ExecutionContext context, PipelineDeclaration pipeline, List<RealizedStep> steps, List<Problem> problems) {
        this(context, pipeline, steps, problems, pipeline.getMetadata());
    }

    /**
     * Close resources etc. held by any/all steps in this pipeline
     */
    @Override
    public void close() {
        // Every step gets a close attempt even if an earlier one throws. All failures are then
        // rethrown together as one AutoClosingException.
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
     * Steps with no dependencies. Returned as a Set, so the pipeline's step order is lost.
     */
    public Set<RealizedStep> getStartSteps() {
        return realizedSteps.stream()
        .filter(RealizedStep::hasNoDependencies)
        .collect(Collectors.toSet());
    }

    /**
     * Set of all the RealizedSteps that are not dependencies of other steps in this pipeline
     */
    public Set<RealizedStep> getEndSteps() {
        // Start from every step and remove each one that some step depends on. For example, with B
        // and C both depending on A, A is removed and the result is {B, C}.
        Set<RealizedStep> set = new HashSet<>(realizedSteps);
        for (RealizedStep realizedStep : realizedSteps) {
            realizedStep.getDependencies().forEach(set::remove);
        }
        return set;
    }

    /**
     * Linear scan over all steps, matching by contains, that is, by equals on RealizedStep.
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

    /**
     * Any problems with this pipeline - whether those are those from the pipeline creation,
     * or associated with the realisation of any of this pipeline's steps
     */
    public List<Problem> getFailures() {
        // Only error-level pipeline problems count. A step contributes its failure problem only
        // when it is directly failed.
        List<Problem> failures = Lists.newArrayList();
        problems.stream().filter(Problem::isError).forEach(failures::add);
        for (RealizedStep step : realizedSteps) {
            if (step.isDirectlyFailed()) {
                step.getFailureProblem().ifPresent(p -> failures.add(p));
            }
        }
        return failures;
    }

    public boolean hasFailures() {
        // Rebuilds the whole failure list on every call.
        return !getFailures().isEmpty();
    }

    // TODO: more efficient access, might be that this is too slow
    public Optional<RealizedStep> getStep(String stepName) {
        // Linear search that returns the first match. add keeps names unique, so at most one step
        // matches.
        for (RealizedStep realizedStep : realizedSteps) {
            if (realizedStep.getName().equals(stepName)) {
                return Optional.of(realizedStep);
            }
        }
        return Optional.empty();
    }

    @Override
    public RealizedPipeline clone() {
        // The copies get their own parameter map and dependency list. Implementation, AST, result
        // and produces are shared with the original.
        return clone(stepToCopy -> new RealizedStep(
                stepToCopy.getName(),
                stepToCopy.getImplementation(),
                stepToCopy.getAst(),
                stepToCopy.getResult(),
                new HashMap<>(stepToCopy.getBoundParameters()),
                new ArrayList<>(stepToCopy.getDependencies()),
                stepToCopy.getProduces()),
                new ArrayList<>(problems));
    }

    /**
     * Two passes. First copy every step, then repoint each copy's dependencies at the copies. For
     * example, with steps [A, B] and B depending on A, indexOf(A) is 0, so B' ends up depending on
     * A'. A dependency not in realizedSteps gives index -1 and get throws.
     */
    private RealizedPipeline clone(Function<RealizedStep, RealizedStep> cloneFn, List<Problem> newProblems) {
        List<RealizedStep> clonedSteps = new ArrayList<>(realizedSteps.size());
        for (RealizedStep toCopy : realizedSteps) {
            clonedSteps.add(cloneFn.apply(toCopy));
        }
        // and now fix dependences
        for (RealizedStep clonedStep : clonedSteps) {
            // set() edits the list in place, so cloneFn must give each copy a mutable dependency
            // list of its own.
            ListIterator<RealizedStep> dependencies = clonedStep.getDependencies().listIterator();
            while (dependencies.hasNext()) {
                // we know that the original dependent step is always in realized steps
                RealizedStep originalDependency = dependencies.next();
                int index = realizedSteps.indexOf(originalDependency);
                RealizedStep clonedDependency = clonedSteps.get(index);
                // replace dependency with reference to the cloned step
                dependencies.set(clonedDependency);
            }
        }

        // Context, AST and metadata are shared with the original.
        return new RealizedPipeline(context, ast, clonedSteps, newProblems, metadata);
    }

    /**
     * Ensures all steps have a Result that onlyhas data, not warnings, and 
     * consumes those warnings (which will be reported as InfoProblems up to the 
     * completion of the Calculation) 
     */
    public RealizedPipeline drainWarnings(Consumer<Problem> reportProblem) {
        // A failed pipeline is returned as is. Its warnings are not reported.
        if(hasFailures()) {
            // nothing to do, pipeline has failed
            return this;
        } else {
            // pipeline hasn't failed, but report/tidy up any warnings from pipeline initialisation
            problems.stream().filter(p -> !p.isError()).forEach(reportProblem::accept);
            // The clone has an empty problem list, so the warnings reported above are not reported
            // again by a later drain.
            return clone(stepToCopy -> new RealizedStep(
                    stepToCopy.getName(),
                    stepToCopy.getImplementation(),
                    stepToCopy.getAst(),
                    stepToCopy.getResult().drainWarnings(reportProblem, (severity, ps) -> Problems.foundWith(stepToCopy.getAst(), ps)),
                    // clone these as each pipeline instance has updated them during realization/execution
                    new HashMap<>(stepToCopy.getBoundParameters()),
                    new ArrayList<>(stepToCopy.getDependencies()),
                    stepToCopy.getProduces()), Collections.emptyList());
        }
    }

    public PipelineMetadata getMetadata() {
        return metadata;
    }

    /**
     * Shares the step list and problems with this pipeline. Only the metadata differs.
     */
    public RealizedPipeline withMetadata(PipelineMetadata newMetadata) {
        return new RealizedPipeline(context, ast, realizedSteps, problems, newMetadata);
    }

    /**
     * Append a realized step to a Pipeline.
     * @throws IllegalArgumentException if step Name is not unique, or any of its dependencies
     * are not in the pipeline.
     * @param newStep to append
     * @return new Pipeline including newStep
     */
    public RealizedPipeline add(RealizedStep newStep) {
        // Unique names are what let getStep return the first match.
        for (RealizedStep existing : realizedSteps) {
            if (newStep.getName().equals(existing.getName())) {
                String errorMessage = "Can not add step %s, name '%s' is not unique, already taken by %s".formatted(newStep, newStep.getName(), existing);
                throw new IllegalArgumentException(errorMessage);
            }
        }
        for (RealizedStep depStep : newStep.getDependencies()) {
            boolean matched = false;
            for (RealizedStep existingStep : realizedSteps) {
                // Identity, not equals: the dependency must be the very instance held by this
                // pipeline. This also keeps clone's indexOf lookup valid.
                if (existingStep == depStep) { 
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                throw new IllegalArgumentException("Step %s refers to a dependency not in this pipeline: %s".formatted(newStep, depStep));
            }
        }

        // Copy on write: this pipeline is left unchanged and a new one is returned.
        List<RealizedStep> newSteps = new ArrayList<>(realizedSteps.size()+1);
        newSteps.addAll(realizedSteps);
        newSteps.add(newStep);
        return new RealizedPipeline(context, ast, newSteps, problems, metadata);
    }

    /**
     * Return a new realized pipeline with the extra problems
     */
    public RealizedPipeline addProblems(Problem... rest) {
        // Copy on write as in add. Duplicate problems are kept.
        List<Problem> newProblems = new ArrayList<>(problems.size()+rest.length);
        newProblems.addAll(problems);
        newProblems.addAll(List.of(rest));
        return new RealizedPipeline(context, ast, realizedSteps, newProblems, metadata);
    }
}
