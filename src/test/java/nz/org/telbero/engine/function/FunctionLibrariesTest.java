/*
 * Realizes and evaluates calls to string, maths, Java-implemented and dummy functions against one
 * fixed row, whose text is null and whose number is -3. The instance initializer adds the default
 * binders to the engine and the function libraries to the project. It adds the operators last but
 * inserts them at the front, and the final test checks that order by position. Each realize call
 * makes a new realization context from the project.
 */
package nz.org.telbero.engine.function;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.closeTo;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.After;
import org.junit.Test;

import nz.org.telbero.config.Config;
import nz.org.telbero.engine.DefaultEngine;
import nz.org.telbero.engine.DefaultProject;
import nz.org.telbero.engine.DummyFunction;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.bind.DefaultBindingContext;
import nz.org.telbero.engine.rl.DefaultOperators;
import nz.org.telbero.engine.rl.MathsFunctions;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.typeset.TypeSet;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.test.functions.SimpleMathFunction;

public class FunctionLibrariesTest {

  private final DefaultEngine engine = new DefaultEngine();
  private final DefaultProject project = new DefaultProject(engine, Config.empty(URI.create("file:/tmp/")));
  private final Struct input = Struct.of("text", Nullable.of(Types.TEXT), "number", Types.INTEGER);
  /**
   * The null text and the negative number feed the null-handling and abs cases.
   */
  private final Tuple row = Tuple.ofValues(input, null, -3L);

  {
    // The binders are registered on the engine, while the functions belong to the project.
    engine.getBinders().addAll(DefaultBindingContext.DEFAULT_BINDERS);
    project.getFunctionSet().addAll(StringFunctions.FUNCTIONS);
    project.getFunctionSet().addAll(MathsFunctions.FUNCTIONS);
    project.getFunctionSet().add(new SimpleMathFunction(new FunctionContext(TypeSet.GLOBAL_TYPE_SET)));
    project.getFunctionSet().add(new DummyFunction());
    // Although added last, the operators come before str and every other function; the checks at
    // 201 and 202 depend on this.
    project.getFunctionSet().insertFirst(DefaultOperators.INSTANCE);
  }

  @After
  public void close() {
    engine.close();
  }

  private ResultOrProblems<RealizedExpression> realize(String source) {
    return project.newRealizationContext().getExpressionRealizer().realize(input, source);
  }

  private Object evaluate(String source) {
    return realize(source).get().evaluate(row);
  }

  private List<?> evaluateList(String source) {
    // Only for sources whose value is a list literal; anything else fails the cast.
    return (List<?>) evaluate(source);
  }

  @Test
  public void stringFunctions() {
    // str of the null text gives an empty string rather than null, and the numbers are rendered as
    // -3 and 2.5.
    assertThat(evaluateList("[str(text), str(number), str(2.5)]"), contains("", "-3", "2.5"));
    assertThat(evaluate("str_length('abc')"), equalTo(3L));
    assertThat(evaluateList("[starts_with('abc', 'ab'), ends_with('abc', 'ab'), str_find('abc', 'b')]"),
        contains(true, false, true));
    // a null text gives null, where the argument is not nullable
    assertThat(realize("starts_with(text, 'a')").get().getResultType(), equalTo(Nullable.of(Types.BOOLEAN)));
    assertThat(evaluate("starts_with(text, 'a')"), nullValue());
  }

  @Test
  public void mathsFunctions() {
    assertThat(evaluate("abs(number)"), equalTo(3L));
    assertThat(evaluate("abs(-2.5)"), equalTo(2.5));
    // round(2.5) gives 3, floor(-2.5) gives -3 and ceil(2.1) gives 3, all as integers.
    assertThat(evaluateList("[round(2.5), floor(-2.5), ceil(2.1)]"), contains(3L, -3L, 3L));
    assertThat(evaluateList("[sqrt(16), pow(2, 10), log10(1000)]"), contains(4.0, 1024.0, 3.0));
    // closeTo is used because exp followed by log may not give exactly 2.0.
    assertThat((Double) evaluate("log(exp(2))"), closeTo(2.0, 1e-9));
    // A text argument to sqrt is a problem whose message mentions "value".
    assertThat(realize("sqrt('four')").getProblems().toString(), containsString("value"));
  }

  @Test
  public void javaFunctionsWithOptions() {
    // With no options, 3 and 2 give 5.0.
    assertThat(evaluate("simple_math(3, 2)"), equalTo(5.0));
    // The option struct selects division: 3 / -3 = -1.0.
    assertThat(evaluate("simple_math(3, number, {operation: 'divide'})"), equalTo(-1.0));
    // An unknown option key is reported by its name, and an unsupported operation value or a text
    // operand is an error.
    assertThat(realize("simple_math(3, 2, {speed: 1})").getProblems().toString(), containsString("speed"));
    assertThat(realize("simple_math(3, 2, {operation: 'modulo'})").hasErrors(), equalTo(true));
    assertThat(realize("simple_math('3', 2)").hasErrors(), equalTo(true));
    // a function that is not realizable is called with values coerced to its argument types
    assertThat(evaluate("dummy(number, 'a')"), equalTo("-3+a"));
  }

  @Test
  public void operatorsComeFirstAndFunctionsCanBeRemoved() {
    List<String> ids = StreamSupport.stream(DefaultOperators.INSTANCE.spliterator(), false)
        .map(IdentifiedFunction::getId).collect(Collectors.toList());
    assertThat(project.getFunctionSet().getAll().get(0).getId(), equalTo(ids.get(0)));
    // ids.size() is the first index after the operators, where str is expected, because
    // StringFunctions was the first library added.
    assertThat(project.getFunctionSet().getAll().get(ids.size()).getId(), equalTo("str"));
    project.getFunctionSet().remove("dummy");
    // After removal, the call no longer realizes.
    assertThat(realize("dummy(1, 2)").hasErrors(), equalTo(true));
  }
}
