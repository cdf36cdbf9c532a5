/*
 * Realizes aggregate expressions over rows of a text region and a nullable integer loss, then
 * checks their result types, their values and the problems found when realizing them. Each test
 * instance builds its own engine and project. The instance initializer fills the project's
 * function set before any realization: the operators first, then the language functions, then two
 * aggregation functions built from expressions. Every aggregate is run through two accumulators
 * that are then combined, so each result also exercises the combine step.
 */
package nz.org.telbero.engine.function;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;

import java.net.URI;

import org.junit.After;
import org.junit.Test;

import nz.org.telbero.config.Config;
import nz.org.telbero.engine.DefaultEngine;
import nz.org.telbero.engine.DefaultProject;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.rl.DefaultOperators;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.LanguageFunctions;
import nz.org.telbero.engine.rl.agg.Accumulator;
import nz.org.telbero.engine.rl.agg.AggregationFunction;
import nz.org.telbero.engine.rl.agg.RealizedAggregateExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;

public class AggregationTest {

  /**
   * A fresh engine per test, closed by close() after each one.
   */
  private final DefaultEngine engine = new DefaultEngine();
  private final DefaultProject project = new DefaultProject(engine, Config.empty(URI.create("file:/tmp/")));
  private final ExpressionRealizer realizer = project.newRealizationContext().getExpressionRealizer();
  /**
   * Every aggregate is realized against this row type; loss is nullable, so rows may carry a null
   * loss.
   */
  private final Struct input = Struct.of("region", Types.TEXT, "loss", Nullable.of(Types.INTEGER));

  {
    project.getFunctionSet().insertFirst(DefaultOperators.INSTANCE);
    project.getFunctionSet().addAll(LanguageFunctions.FUNCTIONS);
    // "total" starts from the identity 0 and folds values pairwise with lhs + rhs.
    project.getFunctionSet().add(AggregationFunction.asFunction(ExpressionAggregationFunction.builder()
        .identity("0").reduce("lhs + rhs").build()).builtin("total", IdentifiedFunction.Category.MATHS));
    // "top" has no identity and opts out of map_struct delegation; the last test checks that
    // realizing top(loss) reports a problem naming if_greater.
    project.getFunctionSet().add(AggregationFunction.asFunction(ExpressionAggregationFunction.builder()
        .reduce("if_greater(lhs, rhs)").doNotDelegateToMapStruct().build()).builtin("top", IdentifiedFunction.Category.MATHS));
  }

  @After
  public void close() {
    engine.close();
  }

  private ResultOrProblems<RealizedAggregateExpression> realize(String source) {
    // The result holds either the realized aggregate or the problems found realizing it.
    return realizer.realizeAggregate(input, ExpressionParser.parseString(source));
  }

  /**
   * Aggregates two groups of rows separately, then combines them.
   */
  private Object aggregate(String source, Long... losses) {
    RealizedAggregateExpression realized = realize(source).get();
    Accumulator first = realized.newAccumulator();
    Accumulator second = realized.newAccumulator();
    // Rows alternate between the accumulators, each with region "north": for losses 1, 2, null, 4
    // the first gets 1 and null, the second gets 2 and 4.
    for (int i = 0; i < losses.length; i++) {
      (i % 2 == 0 ? first : second).accumulate(Tuple.ofValues(input, "north", losses[i]));
    }
    // With no losses both accumulators stay empty, so the processed result is the identity.
    return first.combine(second).process();
  }

  @Test
  public void anAggregationFunctionAggregatesItsArgument() {
    assertThat(realize("total(loss)").get().getResultType(), equalTo(Types.INTEGER));
    // The first accumulator holds 1, since the null adds nothing, and the second holds 6, so the
    // combined total is 7.
    assertThat(aggregate("total(loss)", 1L, 2L, null, 4L), equalTo(7L));
    // the identity is the result of an empty group
    assertThat(aggregate("total(loss)"), equalTo(0L));
  }

  @Test
  public void structsAreAggregatedMemberByMember() {
    Struct result = Struct.of("a", Types.INTEGER, "b", Types.INTEGER);
    assertThat(realize("total({a: loss, b: loss * 2})").get().getResultType(), equalTo(result));
    // Each member is aggregated on its own: a sums 1 + 2 + 3 = 6 and b sums 2 + 4 + 6 = 12.
    assertThat(aggregate("total({a: loss, b: loss * 2})", 1L, 2L, 3L), equalTo(Tuple.ofValues(result, 6L, 12L)));
  }

  @Test
  public void otherExpressionsUseTheResultsOfTheirAggregatesAndTheFirstRow() {
    Struct result = Struct.of("region", Types.TEXT, "mean", Types.FLOATING);
    assertThat(realize("{region, mean: total(loss) / 3}").get().getResultType(), equalTo(result));
    // total(loss) is 6, and dividing it by 3 gives the floating 2.0, while the unaggregated region
    // is taken from the first row.
    assertThat(aggregate("{region, mean: total(loss) / 3}", 1L, 2L, 3L), equalTo(Tuple.ofValues(result, "north", 2.0)));
    // an empty group has no first row
    assertThat(aggregate("{region}"), equalTo(Tuple.ofValues(Struct.of("region", Types.TEXT), (Object) null)));
  }

  @Test
  public void aggregatesAreOnlyRealizedWhereRowsAreAggregated() {
    // The plain realize, not realizeAggregate, refuses an aggregate call.
    assertThat(realizer.realize(input, "total(loss)").getProblems().toString(), containsString("Aggregate only"));
    // A struct member made from an aggregate call needs a name.
    assertThat(realize("{total(loss)}").getProblems().toString(), containsString("Member name required"));
    assertThat(realize("top(loss)").getProblems().toString(), containsString("if_greater"));
  }
}
