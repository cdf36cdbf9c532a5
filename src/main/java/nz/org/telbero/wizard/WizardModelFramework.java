/*
 * Builds wizard models from key/value answers. build hands the parameters that the framework's own
 * parameter set leaves unbound to ConfigParser, which replays them through a survey into an
 * IncrementalBuildState. That state supplies the model parameters and a bound parameter set, and
 * the raw answers are kept so that realize can replay them against a new execution context to get
 * the pipeline. Each load goes through a private helper that gives the parser its own copy of the
 * answers and turns runtime exceptions into a failed result.
 */
package nz.org.telbero.wizard;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.bind.BoundJavaParameters;
import nz.org.telbero.engine.bind.BoundParameters;
import nz.org.telbero.engine.bind.JavaParameterSet;
import nz.org.telbero.engine.bind.Parameter;
import nz.org.telbero.engine.bind.ParameterSet;
import nz.org.telbero.engine.i18n.MessageSource;
import nz.org.telbero.engine.model.BaseModel2;
import nz.org.telbero.engine.model.Model;
import nz.org.telbero.engine.model.ModelParameter;
import nz.org.telbero.engine.pipeline.BaseModelFramework;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.wizard.bld.IncrementalBuildState;
import nz.org.telbero.wizard.model2.ModelSurvey2;

public class WizardModelFramework extends BaseModelFramework {

  private final Engine engine;

  /**
   * Parameters declares no fields, so when binding with it every supplied key ends up extraneous,
   * and those extras are the wizard answers.
   */
  @Getter
  private final JavaParameterSet<Parameters> buildParameterSet = JavaParameterSet.fromBindingClass(Parameters.class);

  public WizardModelFramework(Engine engine) {
    this.engine = engine;
  }

  public static class Parameters {
  }

  @Override
  public String getId() {
    return "wizard";
  }

  @Override
  public ResultOrProblems<Model> build(Project project, BoundParameters buildWith) {
    return build(project, buildParameterSet.bindToObject(buildWith));
  }

  protected ResultOrProblems<Model> build(Project project, BoundJavaParameters<Parameters> buildParameters) {
    ConfigParser parser = getConfigParser();
    // This copy can be modified without changing the bound parameters. loadConfig reads a copy of it, so the
    // "survey" and "version" keys that it removes stay here for realize to replay.
    // The answers are the values that the framework's own parameters left unbound.
    Map<String, List<?>> unbound = new HashMap<>(buildParameters.getExtraneous());

    ResultOrProblems<IncrementalBuildState> result;

    // The context is only needed while loading the config - we don't ever run anything from it, so
    // close it straight away.
    try(ExecutionContext context = project.newExecutionContext()) {
      result = loadConfig(parser, context, unbound);
    }

    // Model parameters are derived twice from the same build state, once here and once inside
    // getBoundParameters, each time with a fresh parser.
    return result.map(
      buildState -> new WizardModelImpl(
        buildParameters,
        getBoundParameters(buildState, buildParameters),
        getConfigParser().getModelParameters(buildState),
        unbound
      )
    );
  }

  protected ConfigParser getConfigParser() {
    return new ConfigParser(this::surveyConstructor);
  }

  /**
   * Binding with an empty map means each value comes from the parameter's defaults. ConfigParser
   * gives each generated parameter a single default, the string form of the saved response, so the
   * bound set reproduces the loaded answers.
   */
  private BoundParameters getBoundParameters(IncrementalBuildState buildState, BoundParameters buildParameters) {
    Collection<Parameter> parameters = getConfigParser()
      .getModelParameters(buildState)
      .stream()
      .map(mp -> mp.getParameter())
      .collect(Collectors.toList());

    return new ParameterSet(parameters).bind(buildState.getBindingContext(), Collections.emptyMap());
  }

  /**
   * A specialisation of BaseModel2 that keeps hold of the raw key/value inputs we were handed.
   */
  private class WizardModelImpl extends BaseModel2<Parameters> {
    private Map<String, List<?>> unbound;

    WizardModelImpl(
      BoundJavaParameters<Parameters> frameworkParams,
      BoundParameters params,
      List<? extends ModelParameter> modelParameters,
      Map<String, List<?>> unbound
    ) {
      super(WizardModelFramework.this, frameworkParams, params, (List) modelParameters);
      this.unbound = unbound;
    }

    /**
     * Instead of holding on to a build state, this replays the survey from the kept answers
     * against the caller's context. Warnings from loading and from realizing the pipeline are sent
     * to ProblemSink.DEVNULL, so only errors reach the caller.
     */
    public ResultOrProblems<RealizedPipeline> realize(ExecutionContext context) {
      return loadConfig(
        getConfigParser(),
        context,
        unbound
      ).flatMap(
        buildState -> ResultOrProblems.of(buildState.getRealizedPipeline().drainWarnings(ProblemSink.DEVNULL))
      ).drainWarnings(ProblemSink.DEVNULL);
    }
  }

  private ResultOrProblems<IncrementalBuildState> loadConfig(ConfigParser parser, ExecutionContext context, Map<String, List<?>> unbound) {
    // Passing a new HashMap means the parser's removals never touch the stored answers. That lets
    // build and realize both load from the same map.
    try {
      return parser.loadConfig(
        context,
        new HashMap<>(unbound)
      );
    } catch (RuntimeException e) {
      return ResultOrProblems.failed(Problems.caught(e));
    }
  }

  /**
   * Each call builds a new ModelSurvey2 backed by the "survey2" message bundle. It is returned
   * only when the requested id equals that survey's id. Any other id raises a noSuchObjectExists
   * problem.
   */
  private Survey surveyConstructor(String id) {
    MessageSource messages = engine.getMessages().newMessageSource(Survey.getSurveyMessageBundleName("survey2"));
    ModelSurvey2 newSurvey = new ModelSurvey2(messages);

    if (id.equals(newSurvey.getId())) {
      return newSurvey;
    }

    throw new TelberoException(GeneralProblems.get().noSuchObjectExists(id, Survey.class).withChildren(
      WizardProblems.get().configError()
    ));
  }

}
