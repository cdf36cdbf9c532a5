/*
 * Realizes the enlarge step by handing the one input's tuple type and the distance expression to
 * EnlargeProjector.
 */
package nz.org.telbero.engine.steps;

import com.google.common.collect.Range;

import java.util.List;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.projection.EnlargeProjector;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;

/**
 * {@code enlarge(distance: 100)}: enlarges the geometries of each tuple by the distance (see {@link EnlargeProjector}).
 */
public class EnlargeStep extends BaseStep<EnlargeStep.Parameters> {

  public static class Parameters {
    /**
     * Kept as an expression, and realized against the tuple type of the step chained in.
     */
    @ParameterField public Expression distance;

    /**
     * Not a parameter: BaseStep fills it with the realization input because it is a public field
     * of that type.
     */
    public RealizationInput input;
  }

  public EnlargeStep(Engine engine) {
    // Exactly one input and no named ones, so the dependency at index 0 in realize is always
    // there.
    super(engine, Range.singleton(1), List.of());
  }

  @Override
  public ResultOrProblems<? extends Realized> realize(Parameters parameters) {
    RealizationInput input = parameters.input;
    return EnlargeProjector.realize(input.getDependencies().get(0).getProduces(), parameters.distance,
        input.getRealizationContext().getExpressionRealizer());
  }
}
