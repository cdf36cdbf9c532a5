/*
 * Records one step of a realized pipeline: its name, the Step implementation, its step definition
 * from the AST, bound parameters, the steps it depends on, a result that is either a Realized
 * object or problems, and the struct type it produces. All fields are final, and each with method
 * builds a new step with one part replaced. Failure is judged through the dependency list, so a
 * step counts as failed when it or any step upstream has errors.
 */
package nz.org.telbero.engine.pipeline;

import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

import nz.org.telbero.engine.projection.Projector;
import nz.org.telbero.engine.relation.EmptyRelation;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.StepDefinition;

@AllArgsConstructor
@EqualsAndHashCode
@Getter
public class RealizedStep implements AutoCloseable {

    private final ExecutionContext executionContext;
    private final String name;

    @NonNull
    private final Step implementation;

    private final StepDefinition ast;

    /**
     * Left out of equals and hashCode, so two steps that differ only in their result are equal;
     * RealizedPipeline's sets and its indexOf and contains checks rely on this equality.
     */
    @NonNull
    @EqualsAndHashCode.Exclude
    private final ResultOrProblems<? extends Realized> result;

    @NonNull
    private final Map<String, List<?>> boundParameters;

    @NonNull
    private final List<RealizedStep> dependencies;

    /**
     * Type of the rows this step outputs; withProblems resets it to the empty struct on errors,
     * and withResult derives it from the new result.
     */
    @NonNull
    private final Struct produces;

    /**
     * An 'empty' realized step, which has the given name and output type
     * @param context
     * @param name
     * @param type
     * @return a realized step that can be treated as a 'source' of features.
     */
    public static RealizedStep emptyInput(ExecutionContext context, String name, Struct type) {
        // Built on an EmptyRelation of the given type with no dependencies, so later steps can use
        // it as a source without anything being run.
        return new RealizedStep(context, name,
                NullStep.INSTANCE,
                new StepDefinition(name),
                ResultOrProblems.of(new EmptyRelation(type)), Collections.emptyMap(), Collections.emptyList(), type);
    }

    public static RealizedStep named(ExecutionContext context, String named) {
        return new RealizedStep(context, named,
                NullStep.INSTANCE, new StepDefinition(named),
                ResultOrProblems.of(new EmptyRelation(Struct.EMPTY_STRUCT)),
                Collections.emptyMap(),
                Collections.emptyList(),
                Struct.EMPTY_STRUCT);
    }

    /**
     * Creates a placeholder step from the given input, keeping its parameters and dependencies
     * but with an empty result.
     *
     * @param input
     */
    public static RealizedStep fromInput(RealizationInput input) {
        // Parameters and dependencies come from the input, while the result and produced type are
        // empty placeholders until withResult replaces them.
        return new RealizedStep(input.getExecutionContext(), input.getName(), NullStep.INSTANCE,
                input.getStepDefinition(),
                ResultOrProblems.of(new EmptyRelation(Struct.EMPTY_STRUCT)),
                input.getParameters(),
                input.getDependencies(),
                Struct.EMPTY_STRUCT
        );
    }

    public boolean isFailed() {
        // Recursive over dependencies: with C depending on B and B on A, errors in A make A, B and
        // C all count as failed.
        return result.hasErrors() || Iterables.any(dependencies, RealizedStep::isFailed);
    }

    public boolean isDirectlyFailed() {
        // True only for the step where a failure starts: in that same chain A is directly failed,
        // but B and C are not, because their dependencies failed.
        return result.hasErrors() && !Iterables.any(dependencies, RealizedStep::isFailed);
    }

    public boolean hasDependencies() {
        return !dependencies.isEmpty();
    }

    public boolean hasNoDependencies() {
        return dependencies.isEmpty();
    }

    public String getName() {
        return name;
    }

    public String getStepName() {
        return name;
    }

    @Override
    public String toString() {
        return name + ":" + getProduces();
    }

    public Optional<Problem> getFailureProblem() {
        if (result.hasErrors()) {
            // The result's problems become children of a cannotRealize problem for this step's
            // AST; dependencies play no part here.
            Problem parentProblem = Problems.get(PipelineProblems.class).cannotRealize(ast);
            return Optional.of(parentProblem.withChildren(result.getProblems()));
        }
        return Optional.empty();
    }

    @Override
    public void close() {
        // Closes the realized object only when the result holds one.
        result.ifPresent(Realized::close);
    }

    public Class<? extends Realized> getStepType() {
        return Realized.getRealizedInterface(getResult().get().getClass());
    }

    @SuppressWarnings("unchecked")
    public <T extends Realized> Optional<T> getRealized(Class<T> stepType) {
        // Gives empty both when there is no realized result and when it is not an instance of
        // stepType, so callers cannot tell the two cases apart.
        return (Optional) getResult().map(realized -> {
            if (stepType.isInstance(realized)) {
                return Optional.of(stepType.cast(realized));
            }
            return Optional.empty();
        }).orElse(Optional.empty());
    }

    public List<Problem> getProblems() {
        if (result.hasProblems()) {
            return result.getProblems();
        }
        return Collections.emptyList();
    }

    public RealizedStep withProblems(Problem... problems) {
        return withProblems(Arrays.asList(problems));
    }

    public RealizedStep withProblems(List<Problem> problems) {
        // Any error replaces the result with a failed one and resets the produced type to the
        // empty struct, dropping the realized object; warnings alone are added to the existing
        // result and keep the type.
        if (Problem.hasErrors(problems)) {
            return new RealizedStep(executionContext, name, implementation, ast, ResultOrProblems.failed(problems), boundParameters, dependencies, Struct.EMPTY_STRUCT);
        } else {
            return new RealizedStep(
                    executionContext,
                    name,
                    implementation,
                    ast,
                    result.withMoreProblems(problems),
                    boundParameters,
                    dependencies,
                    produces);
        }
    }

    public RealizedStep realizedBy(Step step) {
        return new RealizedStep(executionContext, name, step, ast, result, boundParameters, dependencies, produces);
    }

    public RealizedStep withResult(ResultOrProblems<? extends Realized> realizedOr) {
        // The produced type follows the new result and falls back to the empty struct when it
        // holds no realized object.
        return new RealizedStep(executionContext, name,
                implementation,
                ast,
                realizedOr,
                boundParameters,
                dependencies,
                realizedOr.map(Realized::getProducedType).orElse(Struct.EMPTY_STRUCT));
    }

    public RealizedStep withResult(Realized realized) {
        return withResult(realized, realized.getProducedType());
    }

    /**
     * Lets the produced type differ from what the realized object reports.
     */
    public RealizedStep withResult(Realized realized, Struct newType) {
        return new RealizedStep(executionContext, name, implementation, ast, ResultOrProblems.of(realized), boundParameters, dependencies, newType);
    }

    public RealizedStep withName(String newName) {
        return new RealizedStep(executionContext, newName, implementation, ast, result, boundParameters, dependencies, produces);
    }

    public RealizedStep withDependencies(RealizedStep... newDependencies) {
        return withDependencies(List.of(newDependencies));
    }

    public RealizedStep withDependencies(List<RealizedStep> newDependencies) {
        return new RealizedStep(executionContext, name, implementation, ast, result, boundParameters, newDependencies, produces);
    }

    public RealizedStep withParameters(Map<String, List<?>> newParams) {
        return new RealizedStep(executionContext, name, implementation, ast, result, newParams, dependencies, produces);
    }

    public RealizedStep withAst(StepDefinition defn) {
        return new RealizedStep(executionContext, name, implementation, defn, result, boundParameters, dependencies, produces);
    }

    /**
     * Checks the name in the AST, not the name field, which every step has.
     */
    public boolean isNamed() {
        return getAst().getName().isPresent();
    }

    public Map<String, Expression> getPipelineParameters() {
        // Builds a map from each parameter name the realization context lists to that parameter's
        // expression.
        RealizationContext context = getExecutionContext().getRealizationContext();
        return context.getParameterNames().stream().collect(Collectors.toMap(Function.identity(),
                key -> context.getParameter(key).get()));
    }

  /**
     * Replaces this step's result with an identity projection of its single dependency's output.
     */
    public RealizedStep withIdentityProjection() {
        // Exactly one dependency is required, because the projection passes that dependency's
        // output through unchanged; zero or several dependencies throw IllegalStateException.
        if (dependencies.size() != 1) {
            throw new IllegalStateException("This realized step does not have 1 dependency: " + this);
        }
        RealizedStep input = dependencies.get(0);
        Projector noop = Projector.identity(input.getProduces());
        // The produced type comes from the projector, which is built on the input step's produced
        // type.
        return withResult(noop);
    }
}
