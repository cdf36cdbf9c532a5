/*
 * Realizes pipeline text, parsed by PipelineParserTest, against three test step types, then checks
 * step order, argument binding, the extending of existing pipelines and how failures are reported.
 * SourceStep takes no input and yields an empty relation of TYPE. PickStep takes one or two
 * inputs, the second named rhs, passes on its first input's type and keeps the parameters it was
 * bound with. StoreStep takes one input and yields a sink constructor. One PickStep instance
 * serves every pick, so its given field holds the parameters of the last pick realized.
 */
package nz.org.telbero.engine.pipeline;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.instanceOf;

import com.google.common.collect.Range;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import nz.org.telbero.config.Config;
import nz.org.telbero.engine.DefaultEngine;
import nz.org.telbero.engine.DefaultProject;
import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.bind.DefaultBindingContext;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.projection.Projector;
import nz.org.telbero.engine.relation.EmptyRelation;
import nz.org.telbero.engine.steps.BaseStep;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.PipelineParserTest;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.PipelineDeclaration;

public class DefaultPipelineRealizerTest {

    static final Struct TYPE = Struct.of("x", Types.INTEGER);

    /**
     * {@code source()}: a relation of {@link #TYPE}, from no input.
     */
    public static class SourceStep extends BaseStep<SourceStep.Parameters> {
        public static class Parameters {
        }

        public SourceStep(Engine engine) {
            // Exactly zero inputs and no named inputs.
            super(engine, Range.singleton(0), List.of());
        }

        @Override
        public ResultOrProblems<EmptyRelation> realize(Parameters parameters) {
            return ResultOrProblems.of(new EmptyRelation(TYPE));
        }
    }

    /**
     * {@code pick(expression, factor: 1.0, tags: ...)}: passes on its input, or its two inputs' first, keeping what
     * it was given.
     */
    public static class PickStep extends BaseStep<PickStep.Parameters> {
        public static class Parameters {
            /**
             * pick(1) binds this by position, so it is the first positional parameter.
             */
            @ParameterField public Expression expression;
            /**
             * The 1.0 default stays when no factor is given.
             */
            @ParameterField public Double factor = 1.0;
            @ParameterField public List<Long> tags;
            /**
             * Not annotated, so it isn't an argument; the code at 471 reads the step's
             * dependencies from it, so the realizer must fill it.
             */
            public RealizationInput input;
        }

        /**
         * Overwritten by each realize; the first test reads it after a single pick.
         */
        Parameters given;

        public PickStep(Engine engine) {
            // One or two inputs, and the second may be wired by the name "rhs", as in pick.rhs.
            super(engine, Range.closed(1, 2), List.of("rhs"));
        }

        @Override
        public ResultOrProblems<Projector> realize(Parameters parameters) {
            given = parameters;
            // An identity projection of the first dependency's type, so a pick produces TYPE.
            return ResultOrProblems.of(Projector.identity(parameters.input.getDependencies().get(0).getProduces()));
        }
    }

    /**
     * {@code store()}: ends a pipeline.
     */
    public static class StoreStep extends BaseStep<SourceStep.Parameters> {
        public StoreStep(Engine engine) {
            super(engine, Range.singleton(1), List.of());
        }

        @Override
        public ResultOrProblems<SinkConstructor> realize(SourceStep.Parameters parameters) {
            // The sink constructor returns null; no test runs it.
            return ResultOrProblems.of(jobContext -> null);
        }
    }

    private final DefaultEngine engine = new DefaultEngine();
    private final PickStep pick = new PickStep(engine);
    private final ExecutionContext context;

    {
        engine.getBinders().addAll(DefaultBindingContext.DEFAULT_BINDERS);
        engine.getPipelineSteps().addAll(List.of(new SourceStep(engine), pick, new StoreStep(engine)));
        // The context is closed before the engine in close().
        context = new DefaultProject(engine, Config.empty(URI.create("file:/tmp/"))).newExecutionContext();
    }

    @After
    public void close() {
        context.close();
        engine.close();
    }

    private RealizedPipeline realize(String text) {
        // The text is assumed to parse; get() is called without a check.
        return context.realize(PipelineParserTest.parse(text).get());
    }

    private List<String> codes(List<Problem> problems) {
        // A problem with no code is shown by its message instead.
        return problems.stream().map(p -> p.getCode() == null ? p.getMessage() : p.getCode().name()).toList();
    }

    /**
     * The codes of the problems of the named step, less the problem that it failed.
     */
    private List<String> stepProblems(RealizedPipeline pipeline, String step) {
        return codes(pipeline.getStep(step).get().getProblems());
    }

    @Test
    public void stepsAreRealizedAfterTheirInputsWithTheirArguments() {
        // $p is bound to the expression 3, so x + $p becomes x + 3 (checked at 534).
        RealizedPipeline pipeline = context.realize(PipelineParserTest.parse(
                "s -> pick(x + $p, tags: [1, 2], factor: 2) -> store()\nsource() as s\n"
                        + "source() -> pick.rhs").get(), Map.of("p", ExpressionParser.parseString("3")));

        assertThat(pipeline.getFailures(), empty());
        // Inputs come before the steps that use them, and the second, unnamed source takes the
        // name "source".
        assertThat(pipeline.getRealizedSteps().stream().map(RealizedStep::getName).toList(),
                contains("s", "source", "pick", "store"));
        RealizedStep picked = pipeline.getStep("pick").get();
        assertThat(picked.getDependencies().stream().map(RealizedStep::getName).toList(), contains("s", "source"));
        assertThat(picked.getProduces(), equalTo(TYPE));
        assertThat(picked.getImplementation(), equalTo(pick));
        assertThat(pick.given.input.getNamedDependencies().get("rhs").getName(), equalTo("source"));
        assertThat(pick.given.expression.toSource(), equalTo("x + 3"));
        // The integer 2 is bound into the Double field as 2.0.
        assertThat(pick.given.factor, equalTo(2.0));
        assertThat(pick.given.tags, contains(1L, 2L));
        assertThat(pipeline.getStep("store").get().getStepType(), equalTo(SinkConstructor.class));
    }

    @Test
    public void stepsAreAddedToAnExistingPipeline() {
        PipelineRealizer realizer = context.getPipelineRealizer();
        // The existing pipeline is realized first and then extended.
        RealizedPipeline existing = realizer.realize(realize("source() as s"),
                PipelineParserTest.parse("s -> pick(1) as \"loop[0].p\"").get());
        RealizedPipeline pipeline = realizer.realize(existing,
                PipelineParserTest.parse("pick(1) as \"loop.union\"\n\"loop[0].p\" -> \"loop.union\"").get());
        assertThat(pipeline.getFailures(), empty());
        // The new step depends on the very step object of the existing pipeline.
        assertThat(pipeline.getStep("loop.union").get().getDependencies(), contains(existing.getStep("loop[0].p").get()));

        // the names of the existing steps are taken
        assertThat(codes(realizer.realize(existing, PipelineParserTest.parse("source() as s").get()).getFailures()),
                contains("PipelineProblems.stepRedefinition"));
        // and on its own a pipeline may not use the names kept for the steps added to one
        RealizedPipeline reserved = realize("source() as \"a.b\"");
        assertThat(codes(reserved.getFailures()), contains("PipelineProblems.reservedStepName"));
        assertThat(reserved.isEmpty(), equalTo(true));
    }

    @Test
    public void aPipelineWithACycleOrAnUnknownLinkHasItsProblem() {
        // b -> a closes the loop a -> b -> a, and the whole pipeline is left empty.
        RealizedPipeline cyclic = realize("source() -> pick(1) as a -> pick(2) as b\nb -> a");
        assertThat(codes(cyclic.getFailures()), contains("PipelineProblems.cycleDetected"));
        assertThat(cyclic.isEmpty(), equalTo(true));

        // "nowhere" names no step, while the bare source line refers to a step without using it,
        // which is only a warning.
        RealizedPipeline unknown = realize("source() -> nowhere\nsource\nsource() as s");
        assertThat(codes(unknown.getProblems()),
                contains("GeneralProblems.noSuchObjectExists", "UNUSED_STEP_REFERENCE"));
        assertThat(unknown.getProblems().get(1).getSeverity(), equalTo(Problem.Severity.WARNING));
    }

    @Test
    public void aStepThatCanNotBeRealizedFailsAlone() {
        // Each line isolates one failure: an unknown keyword; s1.left, an unknown named input that
        // also makes a second input for a one-input step; a positional after a keyword; too many
        // positionals; an unknown function in an argument; an unknown step type; and chaining from
        // a step with no output.
        RealizedPipeline pipeline = realize("source() -> pick(1, bad: 2) -> store()\nsource() -> store() as s1\n"
                + "source() -> pick(expression: 1, 2) as p2\nsource() -> pick(1, 2, [3], 4) as p3\n"
                + "source() -> pick(1, factor: nosuchfunction(1)) as p4\nsource() -> unknown() as u -> pick(1) as p5\n"
                + "source() -> store() -> pick(1) as p6\nsource() -> s1.left");

        assertThat(stepProblems(pipeline, "pick"), contains("STEP_PARAMETER_UNKNOWN"));
        assertThat(stepProblems(pipeline, "p2"), contains("KEYWORD_REQUIRED"));
        assertThat(stepProblems(pipeline, "p3"), contains("STEP_PARAMETER_UNKNOWN"));
        assertThat(pipeline.getStep("p4").get().getProblems().get(0).getMessage(), equalTo("Problems found with factor"));
        assertThat(stepProblems(pipeline, "u"), contains("GeneralProblems.noSuchObjectExists"));
        assertThat(stepProblems(pipeline, "p6"), contains("PipelineProblems.chainingFromStepWithNoOutput"));
        assertThat(stepProblems(pipeline, "s1"),
                contains("PipelineProblems.namedInputUnknown", "GeneralProblems.valueOutOfRange"));

        // steps after a failed step fail too, but only the failed steps themselves are the pipeline's failures
        assertThat(stepProblems(pipeline, "p5"), contains("PipelineProblems.failedDependencies"));
        assertThat(stepProblems(pipeline, "store"), contains("PipelineProblems.failedDependencies"));
        // Seven steps fail themselves: pick, s1, p2, p3, p4, u and p6; p5 and store fail only
        // through their dependencies.
        assertThat(pipeline.getFailures().size(), equalTo(7));
        // The failures carry cannotRealize, while stepProblems shows their causes.
        assertThat(codes(pipeline.getFailures()), hasItem("PipelineProblems.cannotRealize"));
        // The second unnamed source is called source_2; the sources realize even when the steps
        // after them fail.
        assertThat(pipeline.getStep("source_2").get().getResult().get(), instanceOf(EmptyRelation.class));
        assertThat(pipeline.getStep("source").get().getResult().hasProblems(), equalTo(false));
    }
}
