/*
 * Realizes the filter step as an ExpressionRestrictor over the tuple type of the one step chained
 * into it.
 */
package nz.org.telbero.engine.steps;

import com.google.common.collect.Range;

import java.util.List;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.restriction.ExpressionRestrictor;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;

/**
 * {@code filter(value > 1)}: lets through the tuples for which the condition is true.
 */
public class FilterStep extends BaseStep<FilterStep.Parameters> {

  public static class Parameters {
    /**
     * Realized against the input's tuple type when the step is realized.
     */
    @ParameterField public Expression condition;

    /**
     * Set by BaseStep, not bound from the step's parameters.
     */
    public RealizationInput input;
  }

  public FilterStep(Engine engine) {
    // Exactly one input, which is what lets realize take the dependency at index 0.
    super(engine, Range.singleton(1), List.of());
  }

  @Override
  public ResultOrProblems<? extends Realized> realize(Parameters parameters) {
    RealizationInput input = parameters.input;
    return ExpressionRestrictor.realize(input.getDependencies().get(0).getProduces(), parameters.condition,
        input.getRealizationContext().getExpressionRealizer());
  }
}
