package nz.org.telbero.engine.steps;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.pipeline.Collector;
import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.agg.Accumulator;
import nz.org.telbero.engine.rl.agg.RealizedAggregateExpression;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.ListDeclaration;

/**
 * {@code group(by: region, select: {region, total: sum(loss), n: count(loss)})}: one tuple for each group of the
 * tuples whose {@code by} values are equal (a null value is one group's like any other), in the order the groups
 * first appear; with no {@code by}, one tuple for the whole input.  The select struct is realized as an aggregate
 * (see {@link ExpressionRealizer#realizeAggregate}): its aggregate calls aggregate the group, and the rest of it takes
 * the group's first tuple.
 */
public class GroupByStep extends BaseStep<GroupByStep.Parameters> {

  public static class Parameters {
    @ParameterField public List<Expression> by;

    @ParameterField public Expression select;

    public RealizationInput input;
  }

  public GroupByStep(Engine engine) {
    super(engine, Range.singleton(1), List.of());
  }

  @Override
  public String getId() {
    return "group";
  }

  @Override
  public ResultOrProblems<? extends Realized> realize(Parameters parameters) {
    Struct type = parameters.input.getDependencies().get(0).getProduces();
    ExpressionRealizer realizer = parameters.input.getRealizationContext().getExpressionRealizer();
    List<Problem> problems = new ArrayList<>();
    List<RealizedExpression> by = new ArrayList<>();
    for (Expression expression : parameters.by) {
      for (Expression element : expression.isA(ListDeclaration.class).map(ListDeclaration::getElements)
          .orElse(List.of(expression))) {
        ResultOrProblems<RealizedExpression> realized = realizer.realize(type, element);
        realized.ifPresent(by::add);
        problems.addAll(realized.getProblems());
      }
    }
    ResultOrProblems<RealizedAggregateExpression> select = realizer.realizeAggregate(type, parameters.select);
    problems.addAll(select.getProblems());
    if (Problem.hasErrors(problems)) {
      return ResultOrProblems.failed(problems);
    }
    return select.get().getResultType().find(Struct.class)
        .map(struct -> ResultOrProblems.of(new GroupCollector(struct, by, select.get())))
        .orElseGet(() -> ResultOrProblems.failed(TypeProblems.get().mismatch(parameters.select.toSource(),
            "a struct", select.get().getResultType())));
  }

  /**
   * Aggregates the input by group, then gives out each group's result.
   */
  private static class GroupCollector implements Collector {

    @Getter private final Struct targetType;
    private final List<RealizedExpression> by;
    private final RealizedAggregateExpression select;

    GroupCollector(Struct targetType, List<RealizedExpression> by, RealizedAggregateExpression select) {
      this.targetType = targetType;
      this.by = by;
      this.select = select;
    }

    @Override
    public TupleIterator collect(TupleIterator input) {
      Map<List<Object>, Accumulator> groups = new LinkedHashMap<>();
      try (input) {
        input.forEachRemaining(tuple -> {
          List<Object> key = new ArrayList<>(by.size());
          by.forEach(expression -> key.add(expression.evaluate(tuple)));
          groups.computeIfAbsent(key, k -> select.newAccumulator()).accumulate(tuple);
        });
      }
      return TupleIterator.wrappedAndMapped(groups.values().iterator(), group -> (Tuple) group.process());
    }
  }
}
