/*
 * Realizes a select step by handing SelectProjector three things: the type of the one step chained
 * into it, the select expression and the realization context's expression realizer. It returns
 * SelectProjector's result, or its problems, as they are.
 */
package nz.org.telbero.engine.steps;

import com.google.common.collect.Range;

import java.util.List;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.projection.SelectProjector;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;

/**
 * {@code select({name, value * 2 as double})}: makes each tuple into the struct the expression gives for it.
 */
public class SelectStep extends BaseStep<SelectStep.Parameters> {

  public static class Parameters {
    @ParameterField public Expression select;

    public RealizationInput input;
  }

  public SelectStep(Engine engine) {
    // Range.singleton(1) lets exactly one step chain into this one, so realize can read get(0) of
    // the dependencies without a check.
    super(engine, Range.singleton(1), List.of());
  }

  @Override
  public ResultOrProblems<? extends Realized> realize(Parameters parameters) {
    RealizationInput input = parameters.input;
    return SelectProjector.realize(input.getDependencies().get(0).getProduces(), parameters.select,
        input.getRealizationContext().getExpressionRealizer());
  }
}
