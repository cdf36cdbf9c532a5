/*
 * Checks the beta plugin's steps and functions by running short pipelines in a fixture whose
 * engine and project the plugin has initialized. Each test instance also registers a regions
 * function over a one-tuple in-memory relation. That relation counts how often it is iterated, so
 * a test can tell when it is actually read.
 */
package nz.org.telbero.beta;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.lookup.LookupTable;
import nz.org.telbero.engine.plugin.PluginDescriptor;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.steps.PipelineFixture;
import nz.org.telbero.engine.types.RelationType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;

/**
 * The rules of the beta plugin's steps and functions, as it registers them, over in-memory relations.
 */
public class BetaRulesTest {

    private static final Struct REGION = Struct.of("code", Types.TEXT, "label", Types.TEXT);

    private final PipelineFixture fixture = new PipelineFixture();
    /**
     * Counts iterator calls on the regions relation; each test instance starts it at zero.
     */
    private final AtomicInteger regionReads = new AtomicInteger();

    {
        Plugin plugin = new Plugin(new PluginDescriptor("beta", Plugin.class));
        plugin.initializeEngine(fixture.engine);
        plugin.initializeProject(fixture.project, fixture.engine);
        Relation regions = new Relation() {
            @Override
            public Struct getType() {
                return REGION;
            }

            @Override
            public TupleIterator iterator() {
                regionReads.incrementAndGet();
                // The only tuple has code n and label Northland.
                return TupleIterator.wrapped(List.of(Tuple.ofValues(REGION, "n", "Northland")).iterator());
            }

            @Override
            public String getSourceInformation() {
                return "regions";
            }
        };
        fixture.project.getFunctionSet().add(
                TelberoFunction.create(this, List.of(), new RelationType(REGION), args -> regions).identified("regions"));
    }

    @After
    public void close() {
        // Closes the fixture after each test.
        fixture.close();
    }

    private List<Object> values(String pipeline) throws Exception {
        // Keeps only the last value of each output tuple, which is the attribute the test's select
        // adds last.
        return fixture.run(pipeline).stream().map(t -> t.getValues().get(t.getValues().size() - 1))
                .collect(Collectors.toList());
    }

    @Test
    public void switchGivesTheFirstMatchingCaseElseFallsThroughToTheDefault() throws Exception {
        // 1 and 2 both match the first case, and 2 also matches the second, but the first match
        // wins, giving low and low. 3 gives mid, and 9 matches no case, so it gets the default
        // none.
        assertThat(values("input(to_relation([1, 2, 3, 9])) -> select({value, s: switch(value, "
                + "[{in: [1, 2], return: 'low'}, {in: [2, 3], return: 'mid'}], 'none')})"),
                contains("low", "low", "mid", "none"));
        // 'b' matches no case, and the integer default 0 comes back as 0.0, the floating type of
        // the case returns.
        assertThat(values("input(to_relation(['a', 'b'])) -> select({value, s: switch(value, "
                + "[{in: 'a', return: 1.5}], 0)})"), contains(1.5, 0.0));
        // Text in-values against an integer switch value make the pipeline fail.
        assertThat(fixture.failures("input(to_relation([1])) -> select({s: switch(value, [{in: ['a'], return: 1}], 0)})"),
                containsString("The in of a case, integer, text"));
    }

    @Test
    public void foreachUnionsTheOutputsOfItsItemsWhenTheyAreOfOneType() throws Exception {
        // Two input values times two items make four tuples: 10, 20, 20 and 40.
        assertThat(values("input(to_relation([1, 2])) -> foreach(items: {a: 10, b: 20}, "
                + "pipeline: in -> select({value, i: $index, x: value * $item}))"), contains(10L, 20L, 20L, 40L));
        // Items of mixed types give item pipelines with differing outputs, and the step named
        // foreach[1].select is reported.
        assertThat(fixture.failures("input(to_relation([1])) -> foreach(items: [1, 'one'], "
                + "pipeline: in -> select({value, x: $item}))"), containsString("The output of step foreach[1].select"));
    }

    @Test
    public void aLazyLookupTableReadsItsRelationOnceAtItsFirstLookup() throws Exception {
        List<Object> tables = values("input(to_relation([1])) -> select({t: lazy_lookup(regions(), key: r -> r.code, "
                + "value: r -> r.label)})");
        // Running the pipeline builds the table without reading regions.
        assertThat(regionReads.get(), equalTo(0));
        LookupTable table = (LookupTable) tables.get(0);
        assertThat(Arrays.asList(table.lookup("n"), table.lookup("s")), contains("Northland", null));
        // Two lookups, one hit and one miss, read the relation just once.
        assertThat(regionReads.get(), equalTo(1));
    }

    @Test
    public void functionsRefuseWhatTheyCanNotUse() throws Exception {
        // Keys beyond the values get null: one value for keys a and b gives 1 and null.
        assertThat(((Tuple) values("input(to_relation([1])) -> select({t: list_to_tuple([1], ['a', 'b'])})").get(0))
                .getValues(), contains(1L, null));
        // A non-text key list, an unknown attribute name and a text list where numbers are wanted
        // each fail with their own message.
        assertThat(fixture.failures("input(to_relation([1])) -> select({t: list_to_tuple([1], [1, 2])})"),
                containsString("a constant list of text"));
        assertThat(fixture.failures("input(to_relation([1])) -> select({r: remove_attr({value}, 'other')})"),
                containsString("No such object exists: other"));
        assertThat(fixture.failures("input(to_relation([1])) -> select({l: losses_by_period([1.0], ['x'], 1.0)})"),
                containsString("Type mismatch: times"));
    }
}
