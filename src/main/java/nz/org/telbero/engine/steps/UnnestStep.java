/*
 * Realizes an unnest step when its attribute is a property access, by giving the input's type,
 * that access and the expression realizer to UnnestProjector. Any other expression fails as a type
 * mismatch.
 */
package nz.org.telbero.engine.steps;

import com.google.common.collect.Range;

import java.util.List;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.projection.UnnestProjector;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.PropertyAccess;

/**
 * {@code unnest(items)}: gives a tuple for each element of a list attribute (see {@link UnnestProjector}).
 */
public class UnnestStep extends BaseStep<UnnestStep.Parameters> {

  public static class Parameters {
    @ParameterField public Expression attribute;

    public RealizationInput input;
  }

  public UnnestStep(Engine engine) {
    // Exactly one step chains into this one, so the input's type is read from get(0) of the
    // dependencies.
    super(engine, Range.singleton(1), List.of());
  }

  @Override
  public ResultOrProblems<? extends Realized> realize(Parameters parameters) {
    RealizationInput input = parameters.input;
    // For unnest(1 + 2) the mismatch reports the source text of 1 + 2 as an expression where an
    // attribute was wanted, and UnnestProjector is never called.
    return parameters.attribute.isA(PropertyAccess.class)
        .map(attribute -> UnnestProjector.realize(input.getDependencies().get(0).getProduces(), attribute,
            input.getRealizationContext().getExpressionRealizer()))
        .orElseGet(() -> ResultOrProblems.failed(
            TypeProblems.get().mismatch(parameters.attribute.toSource(), "an attribute", "an expression")));
  }
}
