/*
 * Realizes the join step, overriding BaseStep's realize so that the step depends on its lhs and
 * rhs inputs in that order. sides takes each side from the named inputs first and otherwise from
 * the unnamed ones, in their order. A side that cannot be filled fails with a required problem,
 * and then parameters are not bound at all.
 */
package nz.org.telbero.engine.steps;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.join.ExpressionJoiner;
import nz.org.telbero.engine.join.JoinType;
import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;

/**
 * {@code join(on: lhs.id = rhs.id, joinType: 'left-outer')}: joins its inputs {@code lhs} and {@code rhs} (see
 * {@link ExpressionJoiner}).  An input chained in without a name is {@code lhs}, then {@code rhs}.  The realized
 * step depends on lhs, then rhs.
 */
public class JoinStep extends BaseStep<JoinStep.Parameters> {

  public static class Parameters {
    @ParameterField public Expression on;

    @ParameterField public JoinType joinType = JoinType.INNER;

    public RealizationInput input;
  }

  public JoinStep(Engine engine) {
    // Exactly two inputs, which may be named lhs and rhs.
    super(engine, Range.singleton(2), List.of(ExpressionJoiner.LHS, ExpressionJoiner.RHS));
  }

  @Override
  public RealizedPipeline realize(RealizationInput input) {
    RealizedStep step = input.newPrototypeStep().realizedBy(this);
    ResultOrProblems<List<RealizedStep>> sides = sides(input);
    if (sides.isPresent()) {
      // Without both sides the step keeps the prototype's dependencies; its result is failed
      // anyway.
      step = step.withDependencies(sides.get());
    }
    // Parameters are only bound once both sides are found, so a missing side is reported alone.
    ResultOrProblems<Realized> realized = sides.flatMap(s -> buildParametersObject(input))
        .flatMap(p -> realize(p).map(r -> (Realized) r));
    return input.getRealizedPipeline().add(step.withResult(realized));
  }

  @Override
  public ResultOrProblems<? extends Realized> realize(Parameters parameters) {
    RealizationInput input = parameters.input;
    // sides is worked out again from the same input, so it gives the same two steps as in realize
    // above.
    return sides(input).flatMap(sides -> ExpressionJoiner.realize(sides.get(0).getProduces(),
        sides.get(1).getProduces(), parameters.on, parameters.joinType,
        input.getRealizationContext().getExpressionRealizer()));
  }

  /**
   * The steps chained into lhs and rhs.
   */
  private ResultOrProblems<List<RealizedStep>> sides(RealizationInput input) {
    Map<String, RealizedStep> named = input.getNamedDependencies();
    List<RealizedStep> unnamed = new ArrayList<>(input.getDependencies());
    // Leaves only the inputs chained in without a name.
    unnamed.removeAll(named.values());
    List<RealizedStep> sides = new ArrayList<>();
    for (String side : List.of(ExpressionJoiner.LHS, ExpressionJoiner.RHS)) {
      // With rhs named B and unnamed [A], lhs takes A from the unnamed list and rhs takes B; with
      // only [A] and no names, rhs finds the list empty and fails.
      RealizedStep step = named.containsKey(side) ? named.get(side) : unnamed.isEmpty() ? null : unnamed.remove(0);
      if (step == null) {
        return ResultOrProblems.failed(GeneralProblems.get().required(side));
      }
      sides.add(step);
    }
    return ResultOrProblems.of(sides);
  }
}
