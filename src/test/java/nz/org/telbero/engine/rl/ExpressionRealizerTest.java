/*
 * Realizes parsed expressions against a row type made of a struct, a nullable floating hazard and
 * a nullable struct site, then checks result types, values for one row and the text of realization
 * problems. The operators go in first, then the logic and language functions. The problems helper
 * first asserts that realization failed, so it can only be used on sources that don't realize.
 */
package nz.org.telbero.engine.rl;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import nz.org.telbero.config.Config;
import nz.org.telbero.engine.DefaultEngine;
import nz.org.telbero.engine.DefaultProject;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;

public class ExpressionRealizerTest {

    private final DefaultEngine engine = new DefaultEngine();
    private final DefaultProject project = new DefaultProject(engine, Config.empty(URI.create("file:/tmp/")));
    /**
     * Cast to the default implementation for realizeConstant, used by the last test.
     */
    private DefaultRealizationContext context = (DefaultRealizationContext) project.newRealizationContext();

    private final Struct exposure = Struct.of("name", Types.TEXT, "value", Types.INTEGER);
    private final Struct input = Struct.of("exposure", exposure, "hazard", Nullable.of(Types.FLOATING),
            "site", Nullable.of(exposure));
    /**
     * site is null in this row, which drives the null-propagation checks.
     */
    private final Tuple row = Tuple.ofValues(input, Tuple.ofValues(exposure, "house", 200L), 1.5, null);

    {
        project.getFunctionSet().insertFirst(DefaultOperators.INSTANCE);
        project.getFunctionSet().addAll(LogicFunctions.LOGIC_FUNCTIONS);
        project.getFunctionSet().addAll(LanguageFunctions.FUNCTIONS);
    }

    @After
    public void close() {
        engine.close();
    }

    private ResultOrProblems<RealizedExpression> realize(String source) {
        return context.getExpressionRealizer().realize(input, ExpressionParser.parseString(source));
    }

    private Type typeOf(String source) {
        return realize(source).get().getResultType();
    }

    private Object evaluate(String source) {
        return realize(source).get().evaluate(row);
    }

    private String problems(String source) {
        ResultOrProblems<RealizedExpression> realized = realize(source);
        assertThat(realized.isPresent(), equalTo(false));
        return realized.getProblems().toString();
    }

    @Test
    public void literalsAndLists() {
        assertThat(typeOf("1"), equalTo(Types.INTEGER));
        // The Java string holds the source 'it\'s', whose escaped quote is kept in the value.
        assertThat(evaluate("'it\\'s'"), equalTo("it's"));
        assertThat(typeOf("null"), equalTo(Nullable.ANYTHING));
        assertThat(evaluate("[2.5, true]"), equalTo(List.of(2.5, true)));
        // elements take the first type that all of them can be coerced to
        assertThat(typeOf("[1, 2.5]"), equalTo(RSList.create(Types.FLOATING)));
        // The 1 is coerced to 1.0.
        assertThat(evaluate("[1, 2.5]"), equalTo(List.of(1.0, 2.5)));
        assertThat(typeOf("[1, null]"), equalTo(RSList.create(Nullable.ANYTHING)));
        // The literal is too large for an integer.
        assertThat(problems("99999999999999999999"), containsString("too large"));
    }

    @Test
    public void propertyAccess() {
        assertThat(evaluate("exposure.name"), equalTo("house"));
        // a member of a nullable struct is nullable, and null when the struct is
        assertThat(typeOf("site.value"), equalTo(Nullable.of(Types.INTEGER)));
        assertThat(evaluate("site.value"), nullValue());
        assertThat(problems("exposure.height"), containsString("height"));
        // hazard is floating, so it has no members.
        assertThat(problems("hazard.x"), containsString("x"));
    }

    @Test
    public void callsTakeArgumentsByPositionOrName() {
        assertThat(evaluate("if_null(hazard, 0)"), equalTo(1.5));
        // Named arguments may come in any order, and site.value is null, so the default 0 is
        // returned.
        assertThat(evaluate("if_null(default: 0, value: site.value)"), equalTo(0L));
        // A positional argument after a keyword is refused.
        assertThat(problems("if_null(value: hazard, 0)"), containsString("Keyword required"));
        assertThat(problems("if_null(hazard, fallback: 0)"), containsString("fallback"));
        // One argument where two are needed; the message gives both counts.
        assertThat(problems("if_null(hazard)"), containsString("2, 1"));
        assertThat(problems("nothing(1)"), containsString("No such function: nothing"));
    }

    @Test
    public void structDeclarations() {
        Struct expected = Struct.of("a", Types.INTEGER, "n", Types.TEXT, "value", Types.INTEGER);
        // The member names come from the key a, from "as n" and from the path's last part, value.
        assertThat(typeOf("{a: 1, exposure.name as n, exposure.value}"), equalTo(expected));
        assertThat(evaluate("{a: 1, exposure.name as n, exposure.value}"), equalTo(Tuple.ofValues(expected, 1L, "house",
                200L)));
        assertThat(problems("{1 + 1}"), containsString("Member name required"));
        // A duplicate member name is reported by that name.
        assertThat(problems("{a: 1, a: 2}"), containsString("a"));
    }

    @Test
    public void lambdasSeeTheirArgumentsAndTheirScope() {
        // The lambda reads exposure.value from the row: 1 * 200 and 2 * 200.
        assertThat(evaluate("map([1, 2], x -> x * exposure.value)"), equalTo(List.of(200L, 400L)));
        Struct doubled = Struct.of("a", Types.INTEGER, "b", Types.FLOATING);
        // Each member keeps its type: a is the integer 2 and b is the floating 5.0.
        assertThat(evaluate("map_struct({a: 1, b: 2.5}, v -> v * 2)"), equalTo(Tuple.ofValues(doubled, 2L, 5.0)));
        // map takes a one-argument lambda.
        assertThat(problems("map([1], (a, b) -> a)"), containsString("Lambda arity"));
        // A lambda may not stand alone.
        assertThat(problems("x -> x"), containsString("Lambda not allowed"));
    }

    @Test
    public void anUnknownParameterIsAProblem() {
        assertThat(problems("$limit"), containsString("limit"));
    }

    @Test
    public void operators() {
        assertThat(evaluate("7 - 2 * 3"), equalTo(1L));
        // Division gives a floating result: 7 / 2 = 3.5.
        assertThat(evaluate("7 / 2"), equalTo(3.5));
        assertThat(evaluate("1 + 2.5"), equalTo(3.5));
        assertThat(evaluate("-exposure.value"), equalTo(-200L));
        // 1 = 1.0 holds across integer and floating.
        assertThat(evaluate("'a' < 'b' and 1 = 1.0 and not 2 <= 1"), equalTo(true));
        assertThat(evaluate("'a' != 'b' or false"), equalTo(true));
        assertThat(problems("'a' + 1"), containsString("Operator not applicable: +"));
        assertThat(problems("not 1"), containsString("not"));
    }

    @Test
    public void nullableValuesGiveNullWhereNoneIsTaken() {
        // A nullable operand makes the result nullable, and hazard 1.5 gives 2.5.
        assertThat(typeOf("hazard + 1"), equalTo(Nullable.of(Types.FLOATING)));
        assertThat(evaluate("hazard + 1"), equalTo(2.5));
        assertThat(evaluate("site.value + 1"), nullValue());
        // is_null accepts null, so its result isn't nullable.
        assertThat(typeOf("is_null(site)"), equalTo(Types.BOOLEAN));
        assertThat(evaluate("is_null(site)"), equalTo(true));
        // One nullable branch makes the result nullable.
        assertThat(typeOf("if_then_else(is_null(site), 'none', site.name)"), equalTo(Nullable.of(Types.TEXT)));
        // The branches 1 and 0.5 are coerced to floating, so 1 comes back as 1.0.
        assertThat(evaluate("if_then_else(exposure.value > 100, 1, 0.5)"), equalTo(1.0));
    }

    @Test
    public void constants() {
        // A constant needs no input row: [1 + 2] gives [3].
        assertThat(context.realizeConstant("[1 + 2]").get().evaluateConstant(), equalTo(Arrays.asList(3L)));
        // A constant can't refer to row members.
        assertThat(context.realizeConstant("exposure").hasErrors(), equalTo(true));
        // The source is cut short, so parsing fails at the end.
        assertThat(context.realizeConstant("1 +").getProblems().toString(), containsString("the end"));
    }
}
