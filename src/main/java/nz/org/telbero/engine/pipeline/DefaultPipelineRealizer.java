/*
 * Turns a parsed pipeline declaration into a realized pipeline; every realize overload ends in a
 * new Realization run against the pipeline to extend. A run first names each step definition and
 * checks for clashes, then records for every definition the steps chained into it, then realizes
 * each definition with recursion, so that a step's inputs are realized before it. The working
 * pipeline is replaced after each step is added. The problems gathered on the way are appended to
 * the result at the end.
 */
package nz.org.telbero.engine.pipeline;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import nz.org.telbero.dsl.SourceLocation;
import nz.org.telbero.engine.bind.Parameter;
import nz.org.telbero.engine.pipeline.PipelineBuilder.ProblemCodes;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.FunctionCall;
import nz.org.telbero.rl.ast.ParameterReplacer;
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.rl.ast.StepChain;
import nz.org.telbero.rl.ast.StepDeclaration;
import nz.org.telbero.rl.ast.StepDefinition;
import nz.org.telbero.rl.ast.StepLink;

/**
 * Realizes pipeline declarations with the steps of the engine.  Steps are named by the
 * {@link DefaultStepNamingPolicy}, and realized after the steps chained into them.  The arguments of a step's call
 * are bound to its parameters by position, then by name; an argument stays an expression when its parameter takes
 * one, and is otherwise realized as a constant (a list giving one value per element).  What goes wrong is recorded in
 * the pipeline, not thrown: against the step it concerns, or as a problem of the pipeline.
 */
@RequiredArgsConstructor
public class DefaultPipelineRealizer implements PipelineRealizer {

    /**
     * Source of the engine's pipeline steps and the expression realizer used for constant
     * arguments.
     */
    private final ExecutionContext context;

    @Override
    public RealizedPipeline realize(ExecutionContext executionContext, PipelineDeclaration pipeline) {
        // Uses the context passed in, not this realizer's own, and gives the pipeline no
        // parameters.
        return new DefaultPipelineRealizer(executionContext).realize(pipeline, Map.of());
    }

    @Override
    public RealizedPipeline realize(PipelineDeclaration pipeline, Map<String, Expression> parameters) {
        // The result starts from an empty pipeline tied to this realizer's context.
        return realize(RealizedPipeline.empty(context, pipeline), pipeline, parameters);
    }

    @Override
    public RealizedPipeline realize(RealizedPipeline existing, PipelineDeclaration pipeline,
            Map<String, Expression> parameters) {
        // A fresh Realization per call, because it holds per-pipeline maps and problems that must
        // not carry over to another declaration.
        return new Realization(existing, pipeline, parameters).run();
    }

    /**
     * A step chained into another: the step it comes from, and the named input it goes to, if any.
     */
    private record Input(StepDeclaration from, Optional<String> namedInput) {}

    /**
     * One pass over one declaration; `realized` is reassigned from each add, so later steps look
     * up their inputs in the latest pipeline.
     */
    private class Realization {

        private RealizedPipeline realized;
        private final PipelineDeclaration pipeline;
        private final Map<String, Expression> parameters;
        private final List<Problem> problems = new ArrayList<>();
        /**
         * Keyed by step name in declaration order, which is the order the final loop visits them;
         * recursion may realize an input earlier.
         */
        private final Map<String, StepDefinition> definitions = new LinkedHashMap<>();
        /**
         * Keyed by the definition object itself (identity, not equals), holding the steps chained
         * into it in chain order.
         */
        private final Map<StepDefinition, List<Input>> inputs = new IdentityHashMap<>();
        /**
         * Set at the start of run, before addLinks or realize use it.
         */
        private Function<StepDefinition, String> naming;

        Realization(RealizedPipeline existing, PipelineDeclaration pipeline, Map<String, Expression> parameters) {
            this.realized = existing;
            this.pipeline = pipeline;
            this.parameters = parameters;
        }

        RealizedPipeline run() {
            // Names already in the existing pipeline feed the naming policy, and a definition
            // named like one of them is reported below as a redefinition.
            Set<String> existingNames = realized.getRealizedSteps().stream().map(RealizedStep::getName)
                    .collect(Collectors.toSet());
            naming = pipeline.getStepNameFunction(new DefaultStepNamingPolicy(existingNames));
            ResultOrProblems<PipelineDeclaration> valid = pipeline.checkValid(naming);
            // Validation errors end the run with nothing realized, only the problems added.
            if (valid.hasErrors()) {
                return realized.addProblems(valid.getProblems());
            }
            Iterator<StepDefinition> iterator = pipeline.stepDefinitionIterator();
            while (iterator.hasNext()) {
                StepDefinition definition = iterator.next();
                String name = naming.apply(definition);
                Optional<RealizedStep> previous = realized.getStep(name);
                if (previous.isPresent()) {
                    problems.add(PipelineProblems.get().stepRedefinition(name, location(definition),
                            location(previous.get().getAst())));
                } else if (realized.isEmpty() && name.contains(".") && definition.getNameToken().isPresent()) {
                    // names with a dot are those of the steps added into a pipeline for the steps of a child pipeline
                    problems.add(PipelineProblems.get().reservedStepName(definition.getNameToken().get(), name));
                }
                // Definitions with a naming problem are still recorded so the loop reports every
                // clash in one pass; an equal name replaces the earlier entry.
                definitions.put(name, definition);
                inputs.put(definition, new ArrayList<>());
            }
            // Warnings do not stop realization; any error here stops it before links or steps are
            // handled.
            if (Problem.hasErrors(problems)) {
                return realized.addProblems(problems);
            }
            // All links go in first, so each definition's complete input list is known before any
            // step is realized.
            pipeline.getChains().forEach(this::addLinks);
            definitions.values().forEach(this::realize);
            return realized.addProblems(problems);
        }

        private void addLinks(StepChain chain) {
            StepDeclaration first = chain.getFirst();
            // A chain holding only a reference realizes nothing and feeds nothing, so it is only
            // warned about.
            if (chain.size() == 1 && !(first instanceof StepDefinition)) {
                problems.add(Problem.error(ProblemCodes.UNUSED_STEP_REFERENCE, first.toSource())
                        .withSeverity(Problem.Severity.WARNING));
            } else if (first instanceof StepDefinition && first.getNamedInput().isPresent()) {
                problems.add(Problem.error(ProblemCodes.UNUSED_NAMED_INPUT, first.getNamedInput().get(), first.toSource())
                        .withSeverity(Problem.Severity.WARNING));
            }
            for (int i = 0; i < chain.getLinkCount(); i++) {
                StepLink link = chain.getLink(i);
                StepDeclaration to = link.getRhs();
                // A reference as target is looked up only among this declaration's definitions; a
                // step of the existing pipeline can feed a chain but cannot be fed by one.
                StepDefinition target = to instanceof StepDefinition ? (StepDefinition) to : definitions.get(to.getIdent());
                // An unknown target becomes a problem of the pipeline, not of a step.
                if (target == null) {
                    problems.add(GeneralProblems.get().noSuchObjectExists(to.getIdent(), StepDefinition.class));
                } else {
                    inputs.get(target).add(new Input(link.getLhs(), to.getNamedInput()));
                }
            }
        }

        /**
         * Realizes the definition, after the definitions chained into it, unless that is done.
         */
        private void realize(StepDefinition definition) {
            String name = naming.apply(definition);
            // Already realized as the input of an earlier definition; returning keeps it from
            // being added twice.
            if (realized.getStep(name).isPresent()) {
                return;
            }
            List<Problem> failures = new ArrayList<>();
            List<RealizedStep> dependencies = new ArrayList<>();
            Map<String, RealizedStep> namedDependencies = new LinkedHashMap<>();
            for (Input input : inputs.get(definition)) {
                // A definition is named through the naming policy, a reference by its ident as
                // written, so a reference can reach a step of the existing pipeline.
                String from = input.from() instanceof StepDefinition ? naming.apply((StepDefinition) input.from())
                        : input.from().getIdent();
                // For `a -> b`, realizing b realizes a first here, so the lookup below finds it.
                Optional.ofNullable(definitions.get(from)).ifPresent(this::realize);
                Optional<RealizedStep> dependency = realized.getStep(from);
                if (dependency.isEmpty()) {
                    failures.add(GeneralProblems.get().noSuchObjectExists(from, Step.class));
                } else {
                    dependencies.add(dependency.get());
                    // A named input also stays in dependencies, so it counts toward the input
                    // arity that checkInputs compares.
                    input.namedInput().ifPresent(n -> namedDependencies.put(n, dependency.get()));
                }
            }
            // Built without arguments so that failures found before binding can still be recorded
            // against a step of this name.
            RealizedStep prototype =
                    new RealizationInputImpl(realized, definition, name, dependencies, Map.of(), namedDependencies)
                            .newPrototypeStep();
            Optional<Step> step = context.getEngine().getPipelineSteps().getOr(definition.getIdent());
            Map<String, List<?>> arguments = Map.of();
            if (step.isEmpty()) {
                failures.add(GeneralProblems.get().noSuchObjectExists(definition.getIdent(), Step.class));
            } else {
                prototype = prototype.realizedBy(step.get());
                // A failed input fails this step too, so failures pass down a chain without the
                // later steps being realized.
                dependencies.stream().filter(RealizedStep::isFailed)
                        .forEach(d -> failures.add(PipelineProblems.get().failedDependencies(d.getName())));
                // Input and argument checks run only when the step was found and nothing has
                // failed yet.
                if (failures.isEmpty()) {
                    checkInputs(step.get(), definition, name, dependencies, namedDependencies, failures);
                    arguments = bindArguments(step.get(), definition, failures);
                }
            }
            if (!failures.isEmpty()) {
                // The failed step is still added, so steps fed by it find it and report a failed
                // dependency rather than a missing one.
                realized = realized.add(prototype.withProblems(failures));
                return;
            }
            try {
                // The step adds itself to the pipeline it is given and returns the result.
                realized = step.get().realize(
                        new RealizationInputImpl(realized, definition, name, dependencies, arguments, namedDependencies));
            } catch (RuntimeException e) {
                // A runtime exception from the step is kept as a problem of the prototype instead
                // of escaping the run.
                realized = realized.add(prototype.withProblems(Problems.caught(e)));
            }
        }

        private void checkInputs(Step step, StepDefinition definition, String name, List<RealizedStep> dependencies,
                Map<String, RealizedStep> namedDependencies, List<Problem> failures) {
            // Every named input the step does not declare is gathered into a single problem.
            List<String> unknown = namedDependencies.keySet().stream().filter(n -> !step.getNamedInputs().contains(n))
                    .toList();
            if (!unknown.isEmpty()) {
                failures.add(PipelineProblems.get().namedInputUnknown(step, name, unknown));
            }
            // For example, a step whose arity is exactly one, fed by two chains, gets a range
            // problem with 2 as the value.
            if (!step.getInputArity().contains(dependencies.size())) {
                failures.add(GeneralProblems.get().valueOutOfRange("inputs", dependencies.size(), step.getInputArity()));
            }
            // A dependency realized as a sink constructor gives no output, so chaining from it is
            // a failure.
            dependencies.stream().filter(d -> d.getRealized(SinkConstructor.class).isPresent())
                    .forEach(d -> failures.add(PipelineProblems.get().chainingFromStepWithNoOutput(d.getAst(), definition)));
        }

        /**
         * The values of the call's arguments by the name of the parameter they are given for, with the pipeline's
         * parameters replaced.
         */
        private Map<String, List<?>> bindArguments(Step step, StepDefinition definition, List<Problem> failures) {
            // The call is rewritten with the pipeline's parameters only when there are any.
            FunctionCall call = parameters.isEmpty() ? definition.getStep()
                    : (FunctionCall) definition.getStep().accept(new ParameterReplacer(parameters), new ArrayList<>());
            // The declared order sets which parameter each positional argument binds to.
            List<Parameter> declared = new ArrayList<>(step.getParameterSet().getDeclared());
            List<String> declaredNames = declared.stream().map(Parameter::getName).toList();
            Map<String, List<?>> bound = new LinkedHashMap<>();
            // For `f(1, b: 2, 3)`, 1 binds to the first declared parameter, 2 to b, and 3 is
            // reported as needing a keyword.
            boolean keywordGiven = false;
            for (int i = 0; i < call.getArguments().size(); i++) {
                FunctionCall.Argument argument = call.getArguments().get(i);
                Optional<Parameter> parameter;
                if (argument.getName().isPresent()) {
                    keywordGiven = true;
                    parameter = step.getParameterSet().get(argument.getName().get());
                } else if (keywordGiven) {
                    failures.add(Problem.error(ProblemCodes.KEYWORD_REQUIRED, argument.toSource()));
                    continue;
                } else {
                    // Position i counts every argument before it, so a positional argument past
                    // the declared count has no parameter.
                    parameter = i < declared.size() ? Optional.of(declared.get(i)) : Optional.empty();
                }
                if (parameter.isEmpty()) {
                    // A positional argument has no name, so its source text identifies it in the
                    // problem.
                    failures.add(Problem.error(ProblemCodes.STEP_PARAMETER_UNKNOWN, step.getId(),
                            argument.getName().orElse(argument.toSource()), declaredNames));
                    continue;
                }
                @SuppressWarnings("unchecked")
                List<Object> values = (List<Object>) bound.computeIfAbsent(parameter.get().getName(), k -> new ArrayList<>());
                addValues(parameter.get(), argument.getExpression(), values, failures);
            }
            return bound;
        }

        private void addValues(Parameter parameter, Expression expression, List<Object> values, List<Problem> failures) {
            // A parameter whose type takes an expression keeps the expression unevaluated.
            if (parameter.getType().isInstance(expression)) {
                values.add(expression);
                return;
            }
            ResultOrProblems<RealizedExpression> constant =
                    context.getRealizationContext().getExpressionRealizer().realizeConstant(expression);
            if (constant.hasErrors()) {
                // Errors from realizing the constant are grouped under the parameter's name.
                failures.add(Problems.foundWith(parameter.getName(), constant.getProblems()));
                return;
            }
            Object value = constant.get().evaluateConstant();
            boolean list = Nullable.strip(constant.get().getResultType()).find(RSList.class).isPresent();
            // A list value whose parameter does not take the list itself is spread, with nulls
            // dropped: `[1, null, 2]` adds 1 and 2; a null value adds nothing.
            if (list && value != null && !parameter.getType().isInstance(value)) {
                ((List<?>) value).stream().filter(v -> v != null).forEach(values::add);
            } else if (value != null) {
                values.add(value);
            }
        }

        private SourceLocation location(StepDefinition definition) {
            // The name token when the step is named, otherwise its ident token.
            return definition.getNameToken().orElse(definition.getIdentToken()).lineno;
        }
    }
}
