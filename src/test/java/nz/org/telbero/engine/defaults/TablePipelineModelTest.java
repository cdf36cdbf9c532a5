/*
 * Tests the table template of the Java model framework over four rows whose registered loss
 * function turns each row into a struct of a floating loss, an integer count and a text note. The
 * instance initializer registers the group-by step, the aggregators, the loss function and the
 * template, and only then opens an execution context. The build and run helpers turn key and value
 * strings into bound parameters, build the model and realize it in a fresh context. The other
 * tests call the aggregate parameters and the template's pipeline directly, to check aggregator
 * aliases and the order of output steps.
 */
package nz.org.telbero.engine.defaults;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.agg.AggregateFunctionAdapter;
import nz.org.telbero.engine.agg.AggregateFunctionPrototype;
import nz.org.telbero.engine.bind.DefaultBindingContext;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.model.AggregateParameters;
import nz.org.telbero.engine.model.BasePipelineModel;
import nz.org.telbero.engine.model.DefaultOutputOptions;
import nz.org.telbero.engine.model.Model;
import nz.org.telbero.engine.model.OutputOptions;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.engine.projection.Projection;
import nz.org.telbero.engine.restriction.Restriction;
import nz.org.telbero.engine.sort.SortBy;
import nz.org.telbero.engine.sort.SortDirection;
import nz.org.telbero.engine.steps.GroupByStep;
import nz.org.telbero.engine.steps.PipelineFixture;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.ast.PropertyAccess;
import nz.org.telbero.rl.ast.StructDeclaration;

/**
 * Models of the {@code java} framework from the {@code table} template, over rows whose {@code loss} function gives a
 * struct with a text member beside the numbers.
 */
public class TablePipelineModelTest {

    /**
     * The loss function reads the name at index 0 and the integer value at index 1, so member
     * order matters.
     */
    private static final Struct ROW = Struct.of("name", Types.TEXT, "value", Types.INTEGER, "region", Types.TEXT);
    /**
     * The text member note has no aggregators; only loss and n produce aggregate columns.
     */
    private static final Struct LOSS = Struct.of("loss", Types.FLOATING, "n", Types.INTEGER, "note", Types.TEXT);

    /**
     * North holds house 100 and school 400; south holds shop 250 and shed 10.
     */
    private final PipelineFixture fixture = new PipelineFixture().relation("rows", ROW,
            Tuple.ofValues(ROW, "house", 100L, "north"), Tuple.ofValues(ROW, "shop", 250L, "south"),
            Tuple.ofValues(ROW, "school", 400L, "north"), Tuple.ofValues(ROW, "shed", 10L, "south"));
    private final JavaModelFramework framework = new JavaModelFramework();
    private final TablePipelineModel template = new TablePipelineModel();

    {
        // Aggregating by an expression needs this step in the engine's pipeline steps.
        fixture.engine.getPipelineSteps().add(new GroupByStep(fixture.engine));
        new Plugin(null).addAggregators(fixture.engine);
        fixture.project.getFunctionSet().addAll(AggregateFunctionAdapter.functions(fixture.engine.getAggregateFunctions()),
                Plugin.DEFAULTS_SOURCE);
        // Halves the value and counts one per row, so house gives loss 50.0, n 1 and note "house".
        fixture.project.getFunctionSet().add(TelberoFunction.create(this, List.of(ROW), LOSS, args -> {
            Tuple row = (Tuple) args.get(0);
            return Tuple.ofValues(LOSS, (Long) row.getValues().get(1) * 0.5, 1L, row.getValues().get(0));
        }).identified("loss"));
        fixture.project.getModelTemplates().add(template);
        // The context is opened only after every function and template above has been registered.
        fixture.context = fixture.project.newExecutionContext();
    }

    @After
    public void close() {
        fixture.close();
    }

    /**
     * Realizes the expression rows() as a constant and evaluates it, which yields the relation
     * that is bound as the input.
     */
    private Object rows() {
        return fixture.context.getExpressionRealizer().realizeConstant(ExpressionParser.parseString("rows()")).get()
                .evaluateConstant();
    }

    /**
     * Takes arguments in key, value pairs and splits each value on ';', so "sum;max" binds two
     * aggregate functions; an odd count fails on i + 1. Binding problems go to a sink that drops
     * them.
     */
    private ResultOrProblems<Model> build(String... keysAndValues) {
        Map<String, List<?>> values = new LinkedHashMap<>();
        values.put("input", List.of(rows()));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], List.of(keysAndValues[i + 1].split(";")));
        }
        return framework.build(fixture.project, framework.getBuildParameterSet()
                .bind(new DefaultBindingContext(fixture.project, ProblemSink.DEVNULL), values));
    }

    /**
     * Replaces the context before each run, so the runs inside one test do not share an execution
     * context.
     */
    private List<List<Object>> run(String... keysAndValues) throws Exception {
        fixture.context.close();
        fixture.context = fixture.project.newExecutionContext();
        fixture.run(build(keysAndValues).get().realize(fixture.context).get());
        return fixture.outputs.get(BasePipelineModel.OUTPUT_KEY).stream().map(Tuple::getValues)
                .collect(Collectors.toList());
    }

    @Test
    public void theFunctionOfEachRowIsFilteredAggregatedAndSaved() throws Exception {
        // Losses are 50, 125, 200 and 5, so the filter drops shed. North sums 50 + 200 = 250 with
        // a max of 200, and n sums to 2 with a max of 1. South has only shop: 125 for both the sum
        // and the max.
        assertThat(run("template", "table", "function", "loss", "filter", "output.loss > 10",
                "aggregateByExpression", "{region}", "aggregateFunction", "sum;max"),
                contains(List.of("north", 250.0, 200.0, 2L, 1L), List.of("south", 125.0, 125.0, 1L, 1L)));
        // Columns are named member_function for each numeric member, after the grouping key.
        assertThat(fixture.outputs.get("output").get(0).getStruct().getMembers().stream().map(Struct.StructMember::getKey)
                .collect(Collectors.toList()), contains("region", "loss_sum", "loss_max", "n_sum", "n_max"));
        // without aggregation, a row for each row; sum is the aggregate when none is given
        assertThat(run("template", "table", "function", "loss").size(), equalTo(4));
        // With sum as the only aggregate, loss is 50 + 125 + 200 + 5 = 380.0 and n counts all 4
        // rows.
        assertThat(run("template", "table", "function", "loss", "aggregateCompletely", "true"),
                contains(List.of(380.0, 4L)));
    }

    @Test
    public void aggregatorsAreMadeForEachNumericMemberOfAStructOrForTheWholeOutput() {
        AggregateParameters parameters = new AggregateParameters();
        parameters.setAggregateFunction(List.of(prototype("sum"), prototype("max")));
        // Aliases come from member and then function, in declared order, so loss gets sum and max
        // before n does.
        assertThat(aliases(parameters, Struct.of("output", LOSS)), contains("loss_sum", "loss_max", "n_sum", "n_max"));
        // A nullable struct is unwrapped and gives the same aliases.
        assertThat(aliases(parameters, Struct.of("output", Nullable.of(LOSS))),
                contains("loss_sum", "loss_max", "n_sum", "n_max"));
        // A non-struct output gives one aggregator for each function, named by the bare function
        // id.
        assertThat(aliases(parameters, Struct.of("output", Types.FLOATING)), contains("sum", "max"));
        parameters.setAggregateFunction(List.of());
        assertThat(aliases(parameters, Struct.of("output", LOSS)), empty());
    }

    /**
     * Wraps the engine's aggregate function registered under the given id.
     */
    private AggregateFunctionPrototype prototype(String id) {
        return new AggregateFunctionPrototype(fixture.engine.getAggregateFunctions().get(id));
    }

    /**
     * The aggregators read from the expression output, with the given type standing as its type.
     */
    private List<String> aliases(AggregateParameters parameters, Struct type) {
        return parameters.createAggregators(fixture.context.getBindingContext(), type,
                (PropertyAccess) ExpressionParser.parseString("output"), fixture.context.getExpressionRealizer()).stream()
                .map(AggregateFunction::getAlias).collect(Collectors.toList());
    }

    @Test
    public void outputOptionsAggregateThenSortAndNoneAddNoStep() {
        StructDeclaration region = (StructDeclaration) ExpressionParser.parseString("{region}");
        // Renames the count aggregate to n and has it read output.n.
        AggregateFunction count = prototype("count").clone("n", List.of(ExpressionParser.parseString("output.n")));
        SortBy byCount = new SortBy(List.of(ExpressionParser.parseString("region")), SortDirection.DESC);
        // Aggregation always comes before sorting, and both sit between select and save.
        assertThat(steps(new DefaultOutputOptions(byCount, Projection.IDENTITY, Restriction.NONE, List.of(count),
                List.of(region))), contains("input", "select", "output-aggregation", "output-sort", "save"));
        // SortBy.NONE adds no sort step.
        assertThat(steps(new DefaultOutputOptions(SortBy.NONE, Projection.IDENTITY, Restriction.NONE, List.of(count),
                List.of(region))), contains("input", "select", "output-aggregation", "save"));
        // With no aggregate functions and no grouping, no aggregation step is added.
        assertThat(steps(new DefaultOutputOptions(byCount, Projection.IDENTITY, Restriction.NONE, List.of(), List.of())),
                contains("input", "select", "output-sort", "save"));
        assertThat(steps(DefaultOutputOptions.NONE), contains("input", "select", "save"));
    }

    /**
     * Binds the template's own parameters, not the framework's, and requires that the pipeline has
     * no failures before it returns the step names.
     */
    private List<String> steps(OutputOptions options) {
        RealizedPipeline pipeline = template.createPipeline(template.getParameterSet().bind(
                fixture.context.getBindingContext(), Map.of("input", List.of(rows()), "function", List.of("loss"))), options,
                fixture.context);
        assertThat(pipeline.getFailures(), empty());
        return pipeline.getRealizedSteps().stream().map(RealizedStep::getName).collect(Collectors.toList());
    }
}
