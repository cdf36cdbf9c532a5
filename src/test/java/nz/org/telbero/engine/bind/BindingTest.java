/*
 * Binds maps of text values, one list per parameter name, into the public fields marked as
 * parameters on a class, and checks the problems raised for missing, repeated, unparsable or
 * invalid values. Binding takes two steps. bind converts and validates through the binding
 * context, collecting problems and unknown names; bindToObject then fills a Params object. The
 * engine receives the default binders before the context is made from an empty project.
 */
package nz.org.telbero.engine.bind;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.hasSize;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.After;
import org.junit.Test;

import nz.org.telbero.engine.DefaultEngine;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemSink;

public class BindingTest {

    /**
     * Fields with an initial value keep it when no text is given for them; count has none, so it
     * is reported as required when absent.
     */
    public static class Params {
        @ParameterField public Long count;
        @ParameterField public Optional<Double> scale = Optional.empty();
        @ParameterField public List<Boolean> flags;
        @ParameterField public String mode = "fast";
    }

    DefaultEngine engine = new DefaultEngine();
    BindingContext context;

    {
        engine.getBinders().addAll(DefaultBindingContext.DEFAULT_BINDERS);
        context = new DefaultBindingContext(engine.emptyProject(), ProblemSink.DEVNULL);
    }

    @After
    public void closeEngine() {
        engine.close();
    }

    @Test
    public void textIsBoundIntoTheFieldsOfAParametersClass() {
        JavaParameterSet<Params> set = JavaParameterSet.fromBindingClass(Params.class);
        // The flags text is parsed without regard to case, giving true then false; the key other
        // matches no field and is kept as extraneous rather than raised as a problem.
        BoundParameters bound = set.bind(context,
                Map.of("count", List.of("3"), "flags", List.of("true", "FALSE"), "other", List.of("x")));
        assertThat(bound.getValidationProblems(), empty());
        Params params = set.bindToObject(bound).getBoundToObject();
        assertThat(params.count, equalTo(3L));
        assertThat(params.scale, equalTo(Optional.empty()));
        assertThat(params.flags, contains(true, false));
        assertThat(params.mode, equalTo("fast"));
        assertThat(bound.getExtraneous(), hasKey("other"));
    }

    @Test
    public void missingWrongInNumberAndUnbindableValuesAreProblems() {
        JavaParameterSet<Params> set = JavaParameterSet.fromBindingClass(Params.class);
        // Three problems result: count is absent, scale takes one value but is given two, and
        // flags holds text that is not a boolean, reported as a child of the flags problem.
        BoundParameters bound = set.bind(context, Map.of("scale", List.of("1", "2"), "flags", List.of("maybe")));
        List<Problem> problems = bound.getValidationProblems();
        assertThat(problems, hasSize(3));
        assertThat(problems.get(0).getMessage(), equalTo("Required: count"));
        assertThat(problems.get(1).getArguments().get(0), equalTo("scale"));
        assertThat(problems.get(2).getChildren().get(0).getMessage(), equalTo("'maybe' is not a valid boolean"));
        // Bound parameters that carry problems yield no value when flat-mapped.
        assertThat(bound.flatMap(b -> nz.org.telbero.problem.ResultOrProblems.of(b)).isPresent(), equalTo(false));
    }

    @Test
    public void numbersAreNarrowedOnlyWithoutLoss() {
        // 4.0 converts to 4 with no loss, 4.5 would lose its fraction and gives no value, and the
        // long 4 widens to the double 4.0.
        assertThat(context.bind(4.0, Long.class).get(), equalTo(4L));
        assertThat(context.bind(4.5, Long.class).isPresent(), equalTo(false));
        assertThat(context.bind(4L, Double.class).get(), equalTo(4.0));
    }

    @Test
    public void validationOfAParameterAddsItsProblems() {
        // The validation function sees the bound value, so the text -1 is converted to a Long
        // before the check rejects it.
        Parameter positive = Parameter.required("n", Long.class)
                .withValidation((c, v) -> (Long) v > 0 ? List.of() : List.of(Problem.error("must be positive")));
        assertThat(new ParameterSet(List.of(positive)).bind(context, Map.of("n", List.of("-1")))
                .getValidationProblems().get(0).getMessage(), equalTo("must be positive"));
    }
}
