/*
 * Checks the checks and rewrites made on parsed pipelines: naming step definitions through
 * DefaultStepNamingPolicy, finding redefinitions and cycles, and finding and replacing parameters.
 * names() applies one naming function to the step definitions in iterator order, so the name a
 * step gets depends on the names handed out before it.
 */
package nz.org.telbero.rl.ast;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.Test;

import nz.org.telbero.engine.pipeline.DefaultStepNamingPolicy;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.PipelineParserTest;

public class PipelineDeclarationTest {

    static PipelineDeclaration parse(String text) {
        return PipelineParserTest.parse(text).get();
    }

    private List<String> names(PipelineDeclaration pipeline, Set<String> taken) {
        // One function names the whole pipeline, so names it has already handed out push later
        // duplicates to a numbered suffix.
        Function<StepDefinition, String> naming = pipeline.getStepNameFunction(new DefaultStepNamingPolicy(taken));
        List<String> names = new ArrayList<>();
        pipeline.stepDefinitionIterator().forEachRemaining(sd -> names.add(naming.apply(sd)));
        return names;
    }

    private String codeOf(ResultOrProblems<?> result) {
        // Gives the code of the first problem by its enum name.
        return result.getProblems().get(0).getCode().name();
    }

    @Test
    public void stepsAreNamedByTheirNameOrTheirIdMadeUnique() {
        // There are five definitions; "select_1" on the second line is a reference, so it is not
        // named, yet the third unnamed select is still given select_1.
        PipelineDeclaration pipeline = parse("input() -> select({}) -> select({}) as s -> select({})\nselect_1 -> save()");
        assertThat(names(pipeline, Set.of()), contains("input", "select", "s", "select_1", "save"));
        // Names already taken push each default to the next free suffix: select becomes select_1
        // and then select_2, and save becomes save_1.
        assertThat(names(pipeline, Set.of("select", "save")), contains("input", "select_1", "s", "select_2", "save_1"));
    }

    @Test
    public void aStepNamedTwiceIsARedefinition() {
        // x is defined once in each chain, so the second definition is reported with that name.
        PipelineDeclaration pipeline = parse("a() as x\nb() as y -> c() as x");
        ResultOrProblems<PipelineDeclaration> checked =
                pipeline.checkValid(pipeline.getStepNameFunction(DefaultStepNamingPolicy.INSTANCE));
        assertThat(codeOf(checked), equalTo("PipelineProblems.stepRedefinition"));
        assertThat(checked.getProblems().get(0).getArguments().get(0), equalTo("x"));
    }

    @Test
    public void cyclesAreFoundThroughReferences() {
        // The references close a loop a → b → c → a.
        PipelineDeclaration cyclic = parse("a() as a -> b() as b\nb -> c() as c\nc -> a");
        assertThat(codeOf(cyclic.detectCycles(DefaultStepNamingPolicy.INSTANCE)), equalTo("PipelineProblems.cycleDetected"));
        // A step that feeds a reference to itself is caught by checkValid.
        PipelineDeclaration selfLinked = parse("a() as a -> a");
        assertThat(selfLinked.checkValid(selfLinked.getStepNameFunction(DefaultStepNamingPolicy.INSTANCE)).hasErrors(),
                equalTo(true));

        // two paths from b meet again at z, and go on from there: no cycle
        PipelineDeclaration diamond =
                parse("src() -> in() as b\nb -> x() as x -> z() as z -> out()\nb -> y() as y -> z");
        assertThat(diamond.detectCycles(DefaultStepNamingPolicy.INSTANCE).hasProblems(), equalTo(false));
    }

    @Test
    public void parametersAreFoundAndReplacedByName() {
        PipelineDeclaration pipeline = parse("input($b) -> select({v: $a + $b}) -> loop(body: in -> select({i: $item, a: $a}))"
                + "\nfilter($c) as f");
        // Each parameter is listed once, in order of first appearance, and $item in the loop body
        // is not among them.
        assertThat(tokenNames(pipeline.getUniqueParameters()), contains("b", "a", "c"));

        Pair<PipelineDeclaration, List<ParameterToken>> replaced =
                pipeline.replaceParameters(Map.of("a", ExpressionParser.parseString("1"), "item", ExpressionParser.parseString("x.y")));
        assertThat(replaced.getLeft().toSource(), equalTo(
                "input($b) -> select({v: 1 + $b}) -> loop(body: in -> select({i: x.y, a: 1}))" + System.lineSeparator()
                        + "filter($c) as f"));
        // The right side lists every token left unreplaced, duplicates included, in source order.
        assertThat(tokenNames(replaced.getRight()), contains("b", "b", "c"));
        assertThat(replaced.getLeft().getMetadata(), equalTo(pipeline.getMetadata()));
    }

    private static List<String> tokenNames(List<ParameterToken> tokens) {
        return tokens.stream().map(ParameterToken::getValue).toList();
    }
}
