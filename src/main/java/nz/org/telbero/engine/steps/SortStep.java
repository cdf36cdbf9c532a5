/*
 * Realizes a sort step. It flattens the by expressions, so that any list declaration gives its
 * elements in its own place, and fails when no key is left. Otherwise it passes the input's type,
 * the keys, the direction and the expression realizer to SortCollector.
 */
package nz.org.telbero.engine.steps;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.List;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.sort.SortCollector;
import nz.org.telbero.engine.sort.SortDirection;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.ListDeclaration;

/**
 * {@code sort(by: [region, loss], direction: 'desc')}: sorts the tuples by the values of the expressions (see
 * {@link SortCollector}); a list of them is the same as giving each.
 */
public class SortStep extends BaseStep<SortStep.Parameters> {

  public static class Parameters {
    @ParameterField public List<Expression> by;

    /**
     * Ascending unless the step gives a direction.
     */
    @ParameterField public SortDirection direction = SortDirection.ASC;

    public RealizationInput input;
  }

  public SortStep(Engine engine) {
    super(engine, Range.singleton(1), List.of());
  }

  @Override
  public ResultOrProblems<? extends Realized> realize(Parameters parameters) {
    RealizationInput input = parameters.input;
    List<Expression> by = new ArrayList<>();
    // Order is kept, so by: [region, loss] and by: region, loss both give the keys region then
    // loss, and an empty list adds nothing.
    for (Expression expression : parameters.by) {
      by.addAll(expression.isA(ListDeclaration.class).map(ListDeclaration::getElements).orElse(List.of(expression)));
    }
    // Reached when by is empty or holds only empty lists, such as by: [].
    if (by.isEmpty()) {
      return ResultOrProblems.failed(GeneralProblems.get().required("by"));
    }
    return SortCollector.realize(input.getDependencies().get(0).getProduces(), by, parameters.direction,
        input.getRealizationContext().getExpressionRealizer());
  }
}
