/*
 * Sets up a pipeline fixture over eight rows and groups them with the parameters each test gives.
 * The fixture registers the group step, the plugin's aggregators (also adapted as functions), and
 * the to_list, bucket and bucket_range aggregation functions. group runs the pipeline and flattens
 * tuples to lists. failures only realizes the pipeline, requires that it failed, and joins each
 * problem's text with its children's.
 */
package nz.org.telbero.engine.defaults;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import nz.org.telbero.defaults.function.BucketFunction;
import nz.org.telbero.defaults.function.BucketRange;
import nz.org.telbero.defaults.function.ToListFunction;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.agg.AggregateFunctionAdapter;
import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.rl.agg.AggregationFunction;
import nz.org.telbero.engine.steps.GroupByStep;
import nz.org.telbero.engine.steps.PipelineFixture;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.Problem;

/**
 * The group step with the aggregates that the defaults plugin registers, over rows with nulls in both the key and the
 * values: east's one value is null.
 */
public class GroupAggregatesTest {

    /**
     * Both members are nullable, so null can serve as a group key and as a skipped value.
     */
    private static final Struct ROW = Struct.of("region", Nullable.of(Types.TEXT), "loss", Nullable.of(Types.INTEGER));

    private final PipelineFixture fixture = new PipelineFixture().relation("rows", ROW,
            Tuple.ofValues(ROW, "north", 1L), Tuple.ofValues(ROW, "north", 4L), Tuple.ofValues(ROW, "north", null),
            Tuple.ofValues(ROW, "south", 3L), Tuple.ofValues(ROW, null, 5L), Tuple.ofValues(ROW, null, 7L),
            Tuple.ofValues(ROW, "east", null), Tuple.ofValues(ROW, null, 8L));

    {
        fixture.engine.getPipelineSteps().add(new GroupByStep(fixture.engine));
        new Plugin(null).addAggregators(fixture.engine);
        // Through the adapter, the aggregators become callable inside select.
        fixture.project.getFunctionSet().addAll(AggregateFunctionAdapter.functions(fixture.engine.getAggregateFunctions()),
                Plugin.DEFAULTS_SOURCE);
        fixture.project.getFunctionSet().addAll(List.of(
                AggregationFunction.asFunction(new ToListFunction()).builtin("to_list", IdentifiedFunction.Category.LANGUAGE),
                AggregationFunction.asFunction(new BucketFunction()).builtin("bucket", IdentifiedFunction.Category.MISC),
                AggregationFunction.asFunction(new BucketRange(new BucketFunction()))
                        .builtin("bucket_range", IdentifiedFunction.Category.MISC)), Plugin.DEFAULTS_SOURCE);
    }

    @After
    public void close() {
        fixture.close();
    }

    private List<List<Object>> group(String parameters) throws Exception {
        return fixture.run("input(rows()) -> group(" + parameters + ")").stream()
                .map(t -> t.getValues().stream().map(v -> v instanceof Tuple ? ((Tuple) v).getValues() : v)
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    private String failures(String parameters) {
        // The pipeline is realized without running, so type and argument problems show up without
        // reading any rows.
        RealizedPipeline realized = fixture.realize("input(rows()) -> group(" + parameters + ")");
        assertThat(realized.hasFailures(), equalTo(true));
        return realized.getFailures().stream().map(this::text).collect(Collectors.joining("\n"));
    }

    private String text(Problem problem) {
        // A child's text follows its parent's message with no separator, and sibling texts are
        // joined by a space.
        return problem.getMessage() + problem.getChildren().stream().map(this::text).collect(Collectors.joining(" "));
    }

    @Test
    public void groupsInOrderOfFirstRowWithNullAsAKeyAndNoByAsOneGroup() throws Exception {
        // north counts 1 and 4 but not its null. The null key gathers 5, 7 and 8, a mean of 20 /
        // 3. east has only a null, so its count is 0 and the other aggregates are null.
        assertThat(group("by: region, select: {region, n: count(loss), total: sum(loss), low: min(loss), mean: mean(loss)}"),
                contains(Arrays.asList("north", 2L, 5L, 1L, 2.5), Arrays.asList("south", 1L, 3L, 3L, 3.0),
                        Arrays.asList(null, 3L, 20L, 5L, 20 / 3.0), Arrays.asList("east", 0L, null, null, null)));
        // Keys come in order of first row: (north, false) with 1 and 4, (north, null), (south,
        // false), (null, true) with 5, 7 and 8, then (east, null).
        assertThat(group("by: [region, loss > 4], select: {n: count(loss)}"),
                contains(List.of(2L), List.of(0L), List.of(1L), List.of(3L), List.of(0L)));
        // Without by, all eight rows form one group, with six non-null losses and a top of 8.
        assertThat(group("select: {n: count(loss), top: max(loss)}"), contains(List.of(6L, 8L)));
    }

    /**
     * In the null key's 5, 7 and 8, p90's rank of 2.7 rounds down to 2, giving 8, and p50's rank
     * of 1.5 gives 7. Over all six values, p10's rank of 0.6 gives 1, p50's rank 3 gives 5, p90's
     * 5.4 gives 8 and p75's 4.5 gives 7.
     */
    @Test
    public void medianAndPercentilesRankTheValuesThatAreNotNull() throws Exception {
        // an even count gives the mean of the middle two; a nullable integer gives a floating median
        assertThat(group("by: region, select: {med: median(loss), p90: p90(loss), p50: percentile(loss, 50)}"),
                contains(Arrays.asList(2.5, 4L, 4L), Arrays.asList(3.0, 3L, 3L), Arrays.asList(7.0, 8L, 7L),
                        Arrays.asList(null, null, null)));
        // the rank of percentile p of n values is p * n / 100, rounded down, from 0: of 1, 3, 4, 5, 7, 8
        assertThat(group("select: {med: median(loss), p: percentile(loss, 10, 50, 90), p75: p75(loss)}"),
                contains(List.of(4.5, List.of(1L, 5L, 8L), 7L)));
        // Row 3 is east, whose only loss is null, so each percentile and the standard deviation
        // are null.
        assertThat(group("by: region, select: {p: percentile(loss, 10, 90), sd: stddev(loss)}").get(3),
                equalTo(Arrays.asList(Arrays.asList(null, null), null)));
    }

    @Test
    public void bucketsTakeEachValueFromTheirLowerBoundaryUpToTheNext() throws Exception {
        // bucketing counts 1 and 3 below 4, 4 and 5 from 4, and 7 and 8 from 7 on, so two
        // boundaries make three buckets. bucket_range collects the same values with to_list.
        assertThat(group("select: {b: bucketing('count', loss, 4, 7), r: bucket_range(loss, [4, 7], to_list(loss))}"),
                contains(List.of(List.of(2L, 2L, 2L), List.of(List.of(1L, 3L), List.of(4L, 5L), List.of(7L, 8L)))));
        // a row goes into each bucket whose predicate holds, and a null predicate takes none
        assertThat(group("by: region, select: {b: bucket(buckets: {low: loss < 5, north: region = 'north'},"
                + " select: to_list(loss))}").get(0), contains(List.of(List.of(1L, 4L), Arrays.asList(1L, 4L, null))));
        // Boundaries must ascend.
        assertThat(failures("select: {b: bucketing('sum', loss, 7, 4)}"), containsString("ascending order"));
        assertThat(failures("select: {b: bucket_range(loss, [7, 4], count(loss))}"),
                containsString("boundaries, 4, [7..+∞)"));
        // bucket_range needs a number to bucket, and region is text.
        assertThat(failures("select: {b: bucket_range(region, [7], count(loss))}"), containsString("a number"));
        // Each member of a bucket struct must be a predicate, and loss is an integer.
        assertThat(failures("select: {b: bucket({a: loss}, count(loss))}"), containsString("a struct of predicates"));
    }

    @Test
    public void wrongArgumentsAndTypesAreProblems() {
        // sum takes one argument, percentile at least two and bucket two.
        assertThat(failures("select: {s: sum(loss, loss)}"), containsString("Wrong number: 1, 2"));
        assertThat(failures("select: {p: percentile(loss)}"), containsString("Wrong number: [2..+∞), 1"));
        assertThat(failures("select: {s: bucket(loss)}"), containsString("Wrong number: 2, 1"));
        assertThat(failures("select: {p: p90(region)}"), containsString("p90 can not accept type"));
        // select must be a struct, not a single aggregate.
        assertThat(failures("select: sum(loss)"), containsString("a struct"));
    }
}
