package nz.org.telbero.engine.steps;

import com.google.common.collect.Range;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.pipeline.IdentifiedSubpipeline;
import nz.org.telbero.engine.pipeline.PipelineParameter;
import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.engine.relation.EmptyRelation;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.rl.ast.StepReference;
import nz.org.telbero.rl.ast.StructDeclaration;

/**
 * {@code subpipeline(pipeline: 'clean', parameters: {threshold: 0.5})}: the steps of a pipeline file, given as the
 * id of a sub-pipeline of the project (whose parameter defaults apply) or as its location, built into this
 * pipeline with their names prefixed by this step's.  The parameters give the values of its {@code $name}s.  The
 * step chained into this one is what the sub-pipeline's chains that start from {@code in} read; what comes out is
 * the last of its steps that gives tuples.
 */
public class SubpipelineStep extends BaseStep<SubpipelineStep.Parameters> {

  /**
   * The name by which a sub-pipeline refers to the step chained into the step that runs it.
   */
  public static final String INPUT_NAME = "in";

  public static final LocalProblems PROBLEMS = Problems.get(LocalProblems.class);

  public interface LocalProblems extends ProblemFactory {

    /**
     * A step is chained into the step, but its pipeline starts from no reference to it.
     */
    Problem inStepRefMissing(String stepName);

    /**
     * The pipeline starts from a reference to the step's input, but nothing is chained into the step.
     */
    Problem inStepRefButNoInput();

    Problem childPipelineFailed(Object location);

    default Problem childFailed(Object location, Problem... children) {
      return childPipelineFailed(location).withChildren(Arrays.asList(children));
    }
  }

  public static class Parameters {
    @ParameterField public String pipeline;

    @ParameterField public Optional<Expression> parameters;

    public RealizationInput input;
  }

  public SubpipelineStep(Engine engine) {
    super(engine, Range.closed(0, 1), List.of());
  }

  @Override
  public RealizedPipeline realize(RealizationInput input) {
    ResultOrProblems<RealizedPipeline> realized = buildParametersObject(input)
        .flatMap(parameters -> realizeChild(input, parameters));
    return realized.isPresent() ? realized.get() : input.getRealizedPipeline().add(
        input.newPrototypeStep().realizedBy(this).withProblems(realized.getProblems()));
  }

  @Override
  public ResultOrProblems<? extends Realized> realize(Parameters parameters) {
    throw new UnsupportedOperationException("Use realize(RealizationInput) instead");
  }

  private ResultOrProblems<RealizedPipeline> realizeChild(RealizationInput input, Parameters parameters) {
    Optional<IdentifiedSubpipeline> declared =
        input.getExecutionContext().getProject().getIdentifiedSubpipelines().getOr(parameters.pipeline);
    Map<String, Expression> values = new LinkedHashMap<>();
    declared.ifPresent(d -> d.getSubpipeline().getParameters().stream().filter(PipelineParameter::hasDefaultValue)
        .forEach(p -> values.put(p.getName(), p.getValue())));
    if (parameters.parameters.isPresent()) {
      Optional<StructDeclaration> given = parameters.parameters.get().isA(StructDeclaration.class);
      if (given.isEmpty()) {
        return ResultOrProblems.failed(TypeProblems.get().mismatch("parameters", "a struct",
            parameters.parameters.get().toSource()));
      }
      for (StructDeclaration.Member member : given.get().getMembers()) {
        values.put(member.getKey().orElse(member.getExpression().toSource()), member.getExpression());
      }
    }
    URI location;
    PipelineDeclaration child;
    try {
      location = declared.map(d -> d.getSubpipeline().getLocation())
          .orElseGet(() -> input.getBindingContext().getRelativeTo().resolve(parameters.pipeline));
      ResultOrProblems<PipelineDeclaration> parsed = ExpressionParser.parseParameterizedPipeline(
          engine.getResourceFactory().load(location));
      if (!parsed.isPresent()) {
        return ResultOrProblems.failed(PROBLEMS.childFailed(location, parsed.getProblems().toArray(Problem[]::new)));
      }
      child = parsed.get();
    } catch (TelberoException | IllegalArgumentException e) {
      return ResultOrProblems.failed(Problems.foundWith("pipeline", Problems.caught(e)));
    }

    boolean hasInput = input.getDependencies().size() == 1;
    boolean readsInput = child.getChains().stream().anyMatch(chain ->
        chain.getFirst().isA(StepReference.class).filter(ref -> ref.getIdent().equals(INPUT_NAME)).isPresent());
    if (hasInput && !readsInput) {
      return ResultOrProblems.failed(PROBLEMS.inStepRefMissing(input.getDependencies().get(0).getStepName()));
    }
    if (!hasInput && readsInput) {
      return ResultOrProblems.failed(PROBLEMS.inStepRefButNoInput());
    }

    ChildPipelineBuilder builder = new ChildPipelineBuilder(input, child).setChildPipelineFrom(location);
    if (hasInput) {
      builder.addInputStep(input.getDependencies().get(0), INPUT_NAME);
    }
    builder.addParameters(values);
    builder.realizeChild();
    if (builder.isChildFailed()) {
      return ResultOrProblems.of(builder.combine());
    }
    List<Problem> warnings = new ArrayList<>();
    builder.drainWarningsFromChild(warnings::add);
    Optional<RealizedStep> output = lastOutput(builder);
    RealizedPipeline combined = builder.combine();
    if (output.isPresent()) {
      return ResultOrProblems.of(builder.addWellKnownOutput(output.get(), warnings));
    }
    return ResultOrProblems.of(combined.add(input.newPrototypeStep().realizedBy(this)
        .withResult(ResultOrProblems.of(new EmptyRelation(Struct.EMPTY_STRUCT), warnings))));
  }

  /**
   * The last of the child's end steps that gives tuples, other than the stand-in for its input.
   */
  private Optional<RealizedStep> lastOutput(ChildPipelineBuilder builder) {
    Set<RealizedStep> ends = builder.getBuilding().getEndSteps();
    RealizedStep output = null;
    for (RealizedStep step : builder.getBuilding().getRealizedSteps()) {
      if (ends.contains(step) && step.getProduces().size() > 0 && !builder.getInputSteps().containsValue(step)) {
        output = step;
      }
    }
    return Optional.ofNullable(output);
  }
}
