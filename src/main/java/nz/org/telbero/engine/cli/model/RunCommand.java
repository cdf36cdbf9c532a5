package nz.org.telbero.engine.cli.model;

import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import nz.org.telbero.cli.Terminal;
import nz.org.telbero.config.ConfigSection;
import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.bind.DefaultBindingContext;
import nz.org.telbero.engine.cli.ApplicationCommand;
import nz.org.telbero.engine.cli.ExitException;
import nz.org.telbero.engine.model.Model;
import nz.org.telbero.engine.model.ModelFramework;
import nz.org.telbero.engine.output.PipelineJobContext;
import nz.org.telbero.engine.output.PipelineOutputContainer;
import nz.org.telbero.engine.output.PipelineOutputOptions;
import nz.org.telbero.engine.output.PipelineOutputStore;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.ExecutionResult;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.sink.SaveSink;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.resource.UriHelper;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Runs a model that the project declares in a {@code [model <id>]} section: builds it with its framework, realizes
 * its pipeline, runs it, and prints where each output went.
 */
@Command(name = "run")
public class RunCommand extends ApplicationCommand {

  public static final String SECTION_PREFIX = "model ";

  @Parameters(arity = "1", index = "0")
  public String modelId;

  /**
   * Values for the model's parameters, as {@code name=value}; they take the place of those in the project.
   */
  @Option(names = {"-p", "--parameter"})
  public List<String> parameters = new ArrayList<>();

  /**
   * Where the outputs go: a directory, made if need be.  Outputs already there are replaced.
   */
  @Option(names = {"-o", "--output"})
  public String output = ".";

  @Override
  public Object doCommand(Project project) {
    Engine engine = project.getEngine();
    ConfigSection section = project.getConfig().getSection(SECTION_PREFIX + modelId)
        .orElseThrow(() -> new ExitException(GeneralProblems.get().noSuchObjectExists(modelId, Model.class)));
    Map<String, List<?>> values = new LinkedHashMap<>(section.toMultiMap());
    List<?> frameworkIds = values.remove("framework");
    if (frameworkIds == null || frameworkIds.size() != 1) {
      throw new ExitException(Problems.foundWith(Model.class, modelId, GeneralProblems.get().required("framework")));
    }
    ModelFramework framework = (ModelFramework) getObject(engine.getModelFrameworks(),
        frameworkIds.get(0).toString(), getTerminal());
    for (String parameter : parameters) {
      String[] nameAndValue = parameter.split("=", 2);
      if (nameAndValue.length != 2) {
        throw new ExitException(1, "A parameter is given as name=value, not '%s'", parameter);
      }
      values.put(nameAndValue[0].trim(), List.of(nameAndValue[1]));
    }

    BindingContext bindingContext = new DefaultBindingContext(project, getTerminal())
        .withNewRelativeTo(section.getLocation());
    Model model = orExit(getTerminal(), modelId,
        framework.build(project, framework.getBuildParameterSet().bind(bindingContext, values)));
    try (ExecutionContext context = project.newExecutionContext()) {
      return run(getTerminal(), modelId, orExit(getTerminal(), modelId, model.realize(context)), output);
    }
  }

  /**
   * Runs the realized pipeline of the model with its outputs going to the output directory (outputs already there
   * are replaced), and gives where each output went, a line each.
   */
  public static String run(Terminal terminal, String modelId, RealizedPipeline pipeline, String output) {
    Engine engine = pipeline.getContext().getEngine();
    URI outputLocation = orExit(terminal, modelId, UriHelper.uriFromLocation(output, Paths.get(".").toUri()));
    List<String> stored = new ArrayList<>();
    PipelineOutputStore store = orExit(terminal, modelId, engine.getPipelineOutputStores().getStoreFor(outputLocation));
    PipelineOutputOptions options = store.newOutputOptions(modelId);
    options.setReplace(true);
    try (PipelineOutputContainer container =
        orExit(terminal, modelId, store.create(outputLocation, pipeline, options))) {
      ExecutionResult result = engine.getPipelineExecutor().execute(new PipelineJobContext(pipeline, container)).get();
      result.getSinks().forEach((step, sink) -> {
        if (sink instanceof SaveSink) {
          stored.add(String.format("%s: %s", step.getName(), ((SaveSink) sink).getStoredAt()));
        }
      });
    } catch (ExecutionException e) {
      throw new ExitException(Problems.foundWith(Model.class, modelId, Problems.caught(e.getCause())), e.getCause());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ExitException(1, e, "Interrupted");
    }
    return String.join(System.lineSeparator(), stored);
  }

  /**
   * The result, with its warnings sent to the terminal; or an exit that shows the problems with the model.
   */
  public static <T> T orExit(Terminal terminal, String modelId, ResultOrProblems<T> result) {
    return result.drainWarnings(terminal)
        .orElseThrow(problems -> new ExitException(Problems.foundWith(Model.class, modelId,
            problems.toArray(new Problem[0]))));
  }
}
