/*
 * Checks parsing of pipeline text into a PipelineDeclaration through
 * ExpressionParser.INSTANCE.parsePipeline, feeding an anonymous Resource with a fixed location.
 * roundTrip requires canonical printing and a second parse that gives an equal declaration. The
 * tests cover chains of step definitions and references, steps taking chains as arguments, and bad
 * text, which gives problems that name the location instead of throwing.
 */
package nz.org.telbero.rl;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.instanceOf;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.junit.Test;

import nz.org.telbero.engine.resource.Resource;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;
import nz.org.telbero.rl.ast.InputChain;
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.rl.ast.StepChain;
import nz.org.telbero.rl.ast.StepDefinition;
import nz.org.telbero.rl.ast.StepReference;

public class PipelineParserTest {

    /**
     * The fixed location lets tests compare the pipeline's metadata and the text of its problems.
     */
    private static final URI LOCATION = URI.create("file:///project/pipeline.txt");

    /**
     * This is public and static so that PipelineDeclarationTest can parse through the same
     * resource.
     */
    public static ResultOrProblems<PipelineDeclaration> parse(String text) {
        // The anonymous resource supplies only the location and the text.
        return ExpressionParser.INSTANCE.parsePipeline(new Resource() {
            @Override
            public URI getLocation() {
                return LOCATION;
            }

            @Override
            public String getContentAsString() {
                return text;
            }
        });
    }

    /**
     * Parses the text, checks that its source form is as given and parses back to an equal pipeline.
     */
    private PipelineDeclaration roundTrip(String text, String expectedSource) {
        PipelineDeclaration parsed = parse(text).get();
        assertThat(parsed.toSource(), equalTo(expectedSource));
        assertThat(parse(parsed.toSource()).get(), equalTo(parsed));
        return parsed;
    }

    @Test
    public void chainsOfDefinitionsAndReferences() {
        // Chains are printed on separate lines joined by the platform's line separator, so the
        // expected text is built with it.
        String nl = System.lineSeparator();
        // Blank lines are dropped, a chain that continues on the next line after "->" is printed
        // on one line, and "$hazard as hazard" becomes "hazard: $hazard".
        PipelineDeclaration pipeline = roundTrip(
                "\ninput(relation: $assets) as assets\n\n"
                        + "assets -> select({id, $hazard as hazard}) ->\n  filter(hazard > 0.5) as \"exposed.assets\"\n"
                        + "regions -> joined.rhs\n",
                "input(relation: $assets) as assets" + nl
                        + "assets -> select({id, hazard: $hazard}) -> filter(hazard > 0.5) as \"exposed.assets\"" + nl
                        + "regions -> joined.rhs");
        assertThat(pipeline.getMetadata().getLocation(), equalTo(LOCATION));
        // The size counts chains, one for each non-blank chain line: three.
        assertThat(pipeline.size(), equalTo(3));

        StepChain chain = pipeline.getChains().get(1);
        // Three steps joined by two arrows give a link count of 2.
        assertThat(chain.getLinkCount(), equalTo(2));
        assertThat(chain.getFirst(), instanceOf(StepReference.class));
        StepDefinition last = (StepDefinition) chain.getLast();
        assertThat(last.getName(), equalTo(Optional.of("exposed.assets")));
        assertThat(last.getIdent(), equalTo("filter"));
        StepReference named = (StepReference) pipeline.getLast().getLast();
        assertThat(named.getIdent(), equalTo("joined"));
        // In "joined.rhs", the part after the dot is the named input of the referenced step.
        assertThat(named.getNamedInput(), equalTo(Optional.of("rhs")));
        assertThat(chain.getLink(1).getChain().lineno.getLine(), equalTo(4));

        // Empty text parses to an empty pipeline that prints as empty text.
        assertThat(roundTrip("", "").isEmpty(), equalTo(true));
    }

    @Test
    public void chainsAsStepArguments() {
        PipelineDeclaration pipeline = roundTrip(
                "in -> foreach([1, 2], pipeline: in -> select({x, $item as item}) -> sort(by: x) as s, f: x -> x.y)",
                "in -> foreach([1, 2], pipeline: in -> select({x, item: $item}) -> sort(by: x) as s, f: x -> x.y)");
        FunctionCall foreach = ((StepDefinition) pipeline.getFirst().getLast()).getStep();
        InputChain body = (InputChain) foreach.getArguments().get(1).getExpression();
        assertThat(body.getChain().size(), equalTo(3));
        assertThat(foreach.getArguments().get(2).getExpression(), instanceOf(InputChain.class));

        // A single named step given as an argument is still a chain, holding one step definition.
        InputChain single = (InputChain) ((StepDefinition) roundTrip("loop(body: select({}) as only)",
                "loop(body: select({}) as only)").getFirst().getFirst()).getStep().getArguments().get(0).getExpression();
        assertThat(single.getChain().getSteps(), contains(instanceOf(StepDefinition.class)));
    }

    @Test
    public void badTextGivesItsProblem() {
        // The cases are a dangling arrow, a missing arrow, an incomplete operand, quoted text as a
        // step name and an unknown character.
        for (String bad : List.of("input() -> ", "a -> b c -> d", "select(x +) as s", "input() as 'text'", "a -> # b")) {
            ResultOrProblems<PipelineDeclaration> parsed = parse(bad);
            assertThat(bad, parsed.hasErrors(), equalTo(true));
            // Each failure comes back as problems rather than an exception, and the first message
            // includes the resource location.
            assertThat(parsed.getProblems().get(0).getMessage(), containsString(LOCATION.toString()));
        }
    }
}
