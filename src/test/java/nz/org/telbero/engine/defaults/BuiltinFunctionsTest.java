/*
 * Sets up a pipeline fixture for each test. Its function set is emptied and refilled with what the
 * defaults plugin adds, plus the group step and the plugin's aggregators, over three in-memory
 * relations. run flattens each output tuple, and any tuple directly inside it, into lists of
 * values, so expectations can be plain lists. fixture.failures gives the problem text of pipelines
 * that should not build.
 */
package nz.org.telbero.engine.defaults;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.closeTo;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import nz.org.telbero.engine.FunctionSet;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.steps.GroupByStep;
import nz.org.telbero.engine.steps.PipelineFixture;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;

/**
 * The lookup, language, curve and fitting functions as the defaults plugin registers them, in pipelines over
 * in-memory relations.
 */
public class BuiltinFunctionsTest {

    private static final Struct REGION = Struct.of("code", Types.TEXT, "label", Types.TEXT);
    private static final Struct ASSET = Struct.of("name", Types.TEXT, "value", Types.FLOATING, "region", Types.TEXT);
    /**
     * line is 2x + 1 and square is 3x² for x from 1 to 4, which the fitting test recovers.
     */
    private static final Struct POINT = Struct.of("x", Types.FLOATING, "line", Types.FLOATING, "square", Types.FLOATING);

    private final PipelineFixture fixture = new PipelineFixture();

    {
        FunctionSet functions = fixture.project.getFunctionSet();
        // Emptying the set first means the pipelines can reach only the functions the plugin adds
        // below.
        functions.getAll().forEach(function -> functions.remove(function.getId()));
        fixture.engine.getPipelineSteps().add(new GroupByStep(fixture.engine));
        Plugin plugin = new Plugin(null);
        plugin.addAggregators(fixture.engine);
        // Problems raised while the functions are added are dropped.
        plugin.addFunctions(fixture.project, problem -> { });
        fixture.relation("regions", REGION, Tuple.ofValues(REGION, "north", "Northland"),
                Tuple.ofValues(REGION, "south", "Southland"));
        // hut's region, west, has no row in regions, so its lookup gives null.
        fixture.relation("assets", ASSET, Tuple.ofValues(ASSET, "house", 100.0, "north"),
                Tuple.ofValues(ASSET, "shop", 250.0, "south"), Tuple.ofValues(ASSET, "school", 400.0, "north"),
                Tuple.ofValues(ASSET, "hut", 10.0, "west"));
        fixture.relation("points", POINT, Tuple.ofValues(POINT, 1.0, 3.0, 3.0), Tuple.ofValues(POINT, 2.0, 5.0, 12.0),
                Tuple.ofValues(POINT, 3.0, 7.0, 27.0), Tuple.ofValues(POINT, 4.0, 9.0, 48.0));
    }

    @After
    public void close() {
        fixture.close();
    }

    private List<List<Object>> run(String pipeline) throws Exception {
        return fixture.run(pipeline).stream()
                .map(t -> t.getValues().stream().map(v -> v instanceof Tuple ? ((Tuple) v).getValues() : v)
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    @Test
    public void aLookupTableFromARelationGivesTheValueOfAKeyOrNull() throws Exception {
        assertThat(run("input(assets()) -> select({name, label: lookup(to_lookup_table(regions(), key: r -> r.code,"
                + " value: r -> r.label), region)})"), contains(List.of("house", "Northland"), List.of("shop", "Southland"),
                        List.of("school", "Northland"), Arrays.asList("hut", null)));
    }

    @Test
    public void mergeCallAndApply() throws Exception {
        // merge takes v from the later struct, so v is 100.0 and not 1. call runs a named function
        // or a lambda. apply passes the extra 3 as k, giving 100 + 3.
        assertThat(run("input(assets()) -> filter(name = 'house') -> select({m: merge({name, v: 1}, {v: value, x: 'x'}),"
                + " n: call('str_length', name), l: call(v -> v * 2, value), a: apply(value, 3, (v, k) -> v + k)})"),
                contains(List.of(List.of("house", 100.0, "x"), 5L, 200.0, 103.0)));
    }

    @Test
    public void curvesAreInterpolatedAndStacked() throws Exception {
        // c is 0, 100 and 400 (times value / 100) at x = 0, 1 and 2; b is x * y + value, which bilinear
        // interpolation gives exactly
        String curves = "input(assets()) -> select({region, c: create_continuous([0, 1, 2], x -> x * x * value),"
                + " b: create_continuous([0, 2], [0, 10], (x, y) -> x * y + value)})";
        // For north's house (100) and school (400), c at 0.5 is halfway from 0 to value, 50 and
        // 200. At 1.5 it is halfway from value to 4 × value, 250 and 1000. b at (1, 5) is 5 +
        // value.
        assertThat(run(curves + " -> filter(region = 'north') -> select({a: apply_continuous(c, 0.5),"
                + " b: apply_continuous(c, 1.5), c: apply_continuous(b, 1, 5)})"),
                contains(List.of(50.0, 250.0, 105.0), List.of(200.0, 1000.0, 405.0)));
        // Stacking adds a group's curves, so north's c at 1.5 is 250 + 1000 and its b is 105 +
        // 405. Groups come in the order of their first asset.
        assertThat(run(curves + " -> group(by: region, select: {region, c: stack_continuous(c), b: stack_continuous(b)})"
                + " -> select({region, c: apply_continuous(c, 1.5), b: apply_continuous(b, 1, 5)})"),
                contains(List.of("north", 1250.0, 510.0), List.of("south", 625.0, 255.0), List.of("west", 25.0, 15.0)));
    }

    @Test
    public void fitCurveGivesTheCoefficientsAndTrapzTheIntegral() throws Exception {
        List<Object> fits = run("input(points()) -> group(select: {l: fit_curve(x, line).linear,"
                + " p: fit_curve(x, square).power_law, t: trapz(to_list(x), to_list(x)), z: trapz([0, 1, 2], [0, 1, 2])})")
                .get(0);
        // linear gives the slope and then the intercept of 2x + 1; power_law gives the factor and
        // the exponent of 3x².
        assertThat(fits.get(0), equalTo(List.of(2.0, 1.0)));
        assertThat((Double) ((List<?>) fits.get(1)).get(0), closeTo(3.0, 1e-9));
        assertThat((Double) ((List<?>) fits.get(1)).get(1), closeTo(2.0, 1e-9));
        // The integral of x from 1 to 4 is (16 - 1) / 2 = 7.5, and that of x from 0 to 2 is 2.
        assertThat(fits.subList(2, 4), equalTo(List.of(7.5, 2.0)));
    }

    @Test
    public void wrongLambdasKeysAndCurvesAreProblems() {
        assertThat(fixture.failures("input(assets()) -> select({c: create_continuous([0, 1], (x, y) -> x)})"),
                containsString("Lambda arity error: (x, y) -> x, 2, 1"));
        assertThat(fixture.failures("input(assets()) -> select({a: apply(value, (v, k) -> v)})"),
                containsString("Lambda arity error: (v, k) -> v, 2, 1"));
        // A lookup key must be text, a number, a boolean or a date, not a struct.
        assertThat(fixture.failures("input(assets()) -> select({t: to_lookup_table(regions(), r -> {r.code}, r -> r.label)})"),
                containsString("The key of a lookup table, text, a number, a boolean or a date, struct(code: text)"));
        // x-values must ascend.
        assertThat(fixture.failures("input(assets()) -> select({c: create_continuous([0, 2, 1], x -> x)})"),
                containsString("x-values, in ascending order, [0, 2, 1]"));
        // stack_continuous takes only curves from create_continuous, not a floating number.
        assertThat(fixture.failures("input(points()) -> group(select: {c: stack_continuous(x)})"),
                containsString("curve, a curve over a grid, from create_continuous, floating"));
    }

    @Test
    public void curvesKeepTheirEndValuesAndMayInterpolateOnTheLogOfX() throws Exception {
        // Outside its x-values a curve keeps its end value, so -1 gives 0 and 3 gives 20. With
        // applyLogToX, 10 lies halfway between 1 and 100 in log x, giving 50.5. The bilinear point
        // (5, 20) is held at the grid's corner (2, 10), which gives 20.
        assertThat(run("input(assets()) -> filter(name = 'house') -> select({c: create_continuous([0, 1, 2], x -> x * 10)})"
                + " -> select({apply_continuous(c, 1) as on, apply_continuous(c, -1) as before, apply_continuous(c, 3) as past,"
                + " apply_continuous(create_continuous([1, 100], x -> x, {applyLogToX: true}), 10) as log,"
                + " apply_continuous(create_continuous([0, 2], [0, 10], (x, y) -> x * y), 5, 20) as bilinear})"),
                contains(List.of(10.0, 0.0, 20.0, 50.5, 20.0)));
    }

    @Test
    public void zeroLossCoversOnlyThePointsBelowAZeroLossPoint() throws Exception {
        // x * y - 3 is 0 at (3, 1) and (1, 3); (2, 1) lies below (3, 1), so the short cut gives it 0 for -1, but (3, 3)
        // lies below neither, and is 6
        assertThat(run("input(assets()) -> filter(name = 'house') -> select({b: create_continuous([1, 2, 3], [1, 2, 3],"
                + " (x, y) -> x * y - 3, {zeroLoss: 0})}) -> select({apply_continuous(b, 3, 1) as a,"
                + " apply_continuous(b, 1, 3) as b, apply_continuous(b, 3, 3) as c, apply_continuous(b, 2, 1) as d})"),
                contains(List.of(0.0, 0.0, 6.0, 0.0)));
    }

    @Test
    public void fittersNeedEnoughPoints() throws Exception {
        assertThat(run("input(points()) -> filter(x = 2.0) -> group(select: {f: fit_curve(x, line)})"
                + " -> select({f.linear, f.power_law, apply_continuous(f.continuous_linear, 9) as c})"),
                contains(Arrays.asList(null, null, 5.0)));
    }
}
