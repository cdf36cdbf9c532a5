package nz.org.telbero.engine.steps;

import com.google.common.collect.Range;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.output.Format;
import nz.org.telbero.engine.output.PipelineJobContext;
import nz.org.telbero.engine.output.SinkParameters;
import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.pipeline.Sink;
import nz.org.telbero.engine.pipeline.SinkConstructor;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * {@code save(name: 'losses', format: 'csv')}: stores its input as an output of the job, named by the step unless a
 * name is given, in the given format or the output container's.
 */
public class SaveStep extends BaseStep<SaveStep.Parameters> {

  public static class Parameters {
    @ParameterField public Optional<String> name;

    @ParameterField public Optional<String> format;

    public RealizationInput input;
  }

  /**
   * Makes the sink of a save step: the output of its name, type and format in the job's output container.
   */
  @Getter
  public static class Saver implements SinkConstructor {
    private final String name;
    private final Struct type;
    private final Optional<Format> format;

    public Saver(String name, Struct type, Optional<Format> format) {
      this.name = name;
      this.type = type;
      this.format = format;
    }

    @Override
    public ResultOrProblems<Sink> newSink(PipelineJobContext jobContext) {
      return jobContext.getOutputContainer().createSinkForStep(new SinkParameters(name, type, format));
    }
  }

  public SaveStep(Engine engine) {
    super(engine, Range.singleton(1), List.of());
  }

  @Override
  public ResultOrProblems<? extends Realized> realize(Parameters parameters) {
    RealizationInput input = parameters.input;
    Optional<Format> format = parameters.format.flatMap(id -> engine.getFormats().getOr(id));
    if (parameters.format.isPresent() && format.isEmpty()) {
      return ResultOrProblems.failed(GeneralProblems.get().notAnOption(parameters.format.get(), "format",
          engine.getFormats().getAll().stream().map(Format::getId).collect(Collectors.toList())));
    }
    return ResultOrProblems.of(new Saver(parameters.name.orElse(input.getName()),
        input.getDependencies().get(0).getProduces(), format));
  }
}
