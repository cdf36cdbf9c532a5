/*
 * Builds a classifier function from its text definition, registers it in a project's function set,
 * and realizes a call to it against an input struct of an integer score and a boolean bonus. The
 * tests then check the result type, the values for sample inputs and the problems for faulty
 * definitions. Every test goes through realize, which prepends an id line, so each line number in
 * a message is one more than the line's place in the test's text. classify evaluates the realized
 * call on one tuple of arguments and unwraps the result tuple's values in member order.
 */
package nz.org.telbero.defaults.classifier;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;

import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import nz.org.telbero.config.Config;
import nz.org.telbero.engine.DefaultEngine;
import nz.org.telbero.engine.DefaultProject;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.function.StringFunctions;
import nz.org.telbero.engine.resource.Resource;
import nz.org.telbero.engine.rl.DefaultOperators;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.TypeRegistry;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;

public class ClassifierFunctionTest {

    private final DefaultEngine engine = new DefaultEngine();
    private final DefaultProject project = new DefaultProject(engine, Config.empty(URI.create("file:/tmp/")));
    /**
     * The argument struct that every realized call f(score, bonus) is checked against, and that
     * classify builds its tuples from, so its member order must match the order of the values
     * passed to Tuple.ofValues.
     */
    private final Struct input = Struct.of("score", Types.INTEGER, "bonus", Types.BOOLEAN);

    {
        // Registers the default types, the string functions and the default operators before any
        // test realizes an expression; the operators are inserted at the front of the function set
        // rather than appended.
        TypeRegistry.addDefaults(engine.getTypeRegistry());
        project.getFunctionSet().addAll(StringFunctions.FUNCTIONS);
        project.getFunctionSet().insertFirst(DefaultOperators.INSTANCE);
    }

    @After
    public void close() {
        engine.close();
    }

    private ResultOrProblems<RealizedExpression> realize(String text) {
        return ClassifierFunction.build(project, "id: f\n" + text)
                .flatMap(f -> f.identified(new Resource.PseudoResource(URI.create("file:/tmp/f.txt"))))
                .flatMap(f -> {
                    // Drops any function with the id f left by an earlier call in the same test,
                    // so the newly built definition is the one the expression resolves.
                    project.getFunctionSet().remove("f");
                    project.getFunctionSet().add(f);
                    return project.newRealizationContext().getExpressionRealizer().realize(input, "f(score, bonus)");
                });
    }

    private List<Object> classify(RealizedExpression realized, long score, boolean bonus) {
        // The input tuple holds the arguments in the order score, bonus; the result tuple's values
        // follow the result struct: pre's members first, then the filters', then post's.
        return ((Tuple) realized.evaluate(Tuple.ofValues(input, score, bonus))).getValues();
    }

    @Test
    public void theFirstFilterThatGivesResultsWinsNestedFiltersFirst() {
        // With score 90 and bonus true, points is 95, so the first filter holds and its nested
        // bonus filter gives 'A+', which wins over the outer 'A'; passed is then computed from the
        // chosen grade.
        RealizedExpression grade = realize("argument-types {\n  score: integer\n  bonus: boolean\n}\n"
                + "pre {\n  points: score + 5\n}\n"
                + "filter points >= 90 {\n  filter bonus {\n    grade: 'A+'\n  }\n  grade: 'A'\n}\n"
                + "filter points >= 50 {\n  filter bonus {\n    grade: 'B+'\n  }\n}\n"
                + "filter points >= 40 {\n  grade: 'C'\n}\n"
                + "default {\n  grade: 'F'\n}\n"
                + "post {\n  passed: grade != 'F'\n}\n").get();
        assertThat(grade.getResultType(), equalTo(Struct.of("points", Types.INTEGER, "grade", Types.TEXT,
                "passed", Types.BOOLEAN)));
        assertThat(classify(grade, 90, true), contains(95L, "A+", true));
        assertThat(classify(grade, 90, false), contains(95L, "A", true));
        assertThat(classify(grade, 60, true), contains(65L, "B+", true));
        // a filter whose condition holds but that gives no results passes to the next
        assertThat(classify(grade, 60, false), contains(65L, "C", true));
        // Score 10 gives points 15, which no filter accepts, so the default sets 'F' and post
        // makes passed false.
        assertThat(classify(grade, 10, true), contains(15L, "F", false));
    }

    @Test
    public void resultsTakeTheTypeThatFitsEveryBranchNullableWithoutDefault() {
        // The branches give an integer and a floating value, so v is floating; with no default, an
        // input that no filter accepts leaves v null, hence the nullable type. Score 3 with bonus
        // takes the first branch and widens 3 to 3.0, while score 0 without bonus fails both
        // conditions.
        RealizedExpression value = realize("argument-types {\n  score: integer\n  bonus: boolean\n}\n"
                + "filter bonus {\n  v: score\n}\nfilter score > 1 {\n  v: 0.5\n}\n").get();
        assertThat(value.getResultType(), equalTo(Struct.of("v", Nullable.of(Types.FLOATING))));
        assertThat(classify(value, 3, true), contains(3.0));
        assertThat(classify(value, 0, false), contains((Object) null));
    }

    @Test
    public void typeErrorsAreNamed() {
        assertThat(realize("argument-types {\n  score: integr\n}\n").getProblems().toString(),
                containsString("'score' at line 3"));
        assertThat(realize("argument-types {\n  score: integer\n  bonus: boolean\n}\nfilter score + 1 {\n  v: 1\n}\n")
                .getProblems().toString(), containsString("Mismatch: score + 1, boolean, integer"));
        assertThat(realize("argument-types {\n  score: integer\n  bonus: boolean\n}\nreturn-type: struct(v: integer)\n"
                + "default {\n  v: 'x'\n}\n").getProblems().toString(), containsString("Mismatch: v, integer, text"));
        assertThat(realize("argument-types {\n  score: integer\n}\nfilter score > 1 {\n  v: 'x'\n").getProblems()
                .toString(), containsString("the end, line 7"));
    }
}
