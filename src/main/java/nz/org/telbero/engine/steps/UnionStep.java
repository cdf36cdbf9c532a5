package nz.org.telbero.engine.steps;

import com.google.common.collect.Range;

import java.util.List;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.engine.pipeline.Union;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * {@code union()}: the tuples of each step chained into it, one input after the other, such as the outputs of the
 * iterations of a {@code foreach}.  Its inputs must all give tuples of the same type.
 */
public class UnionStep extends BaseStep<UnionStep.Parameters> {

  public static class Parameters {
    public RealizationInput input;
  }

  public UnionStep(Engine engine) {
    super(engine, Range.atLeast(1), List.of());
  }

  @Override
  public ResultOrProblems<? extends Realized> realize(Parameters parameters) {
    List<RealizedStep> inputs = parameters.input.getDependencies();
    Struct type = inputs.get(0).getProduces();
    for (RealizedStep other : inputs) {
      if (!other.getProduces().equals(type)) {
        return ResultOrProblems.failed(TypeProblems.get().mismatch("The output of step " + other.getName(), type,
            other.getProduces()));
      }
    }
    Union union = () -> type;
    return ResultOrProblems.of(union);
  }
}
