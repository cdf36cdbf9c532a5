/*
 * Builds a "pipeline" model from a pipeline script that may contain parameter tokens. `build`
 * takes the script either as inline text or from a URI, parses it, and checks its step names. It
 * then turns each distinct parameter token into a `PipelineModelParameter`. Each parameter is set
 * up from extra build values keyed "param.<name>" and "param.<name>.<key>", and all other extra
 * values are bound to those parameters. When the model is realized, each bound value is converted
 * to an expression, checked, and substituted into the declaration, and the execution context
 * realizes the result.
 */
package nz.org.telbero.engine.pipeline;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.TelberoIOException;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.bind.BoundParameters;
import nz.org.telbero.engine.bind.JavaParameterSet;
import nz.org.telbero.engine.bind.ParamProblems;
import nz.org.telbero.engine.bind.Parameter;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.bind.ParameterSet;
import nz.org.telbero.engine.bind.ParameterTemplate;
import nz.org.telbero.engine.ini.IniFileParameterBuilder;
import nz.org.telbero.engine.model.BaseModel2;
import nz.org.telbero.engine.model.Model;
import nz.org.telbero.engine.model.ModelFramework;
import nz.org.telbero.engine.model.ModelParameter;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.resource.Resource;
import nz.org.telbero.engine.resource.ResourceLoadingException;
import nz.org.telbero.engine.resource.StringResource;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problem.Severity;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.ParameterToken;
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.util.ListUtils;

/**
 * Generates pipelines where any parameter embedded in the pipeline script is bound during execution. 
 *
 */
@AllArgsConstructor
public class ParameterizedPipelineModelFramework extends BaseModelFramework {

  /**
   * These are the parameters used by the pipeline model used to build other models.
   */
  public static class Params {
    
    /**
     * The pipeline expression
     */
    @ParameterField
    public Optional<String> pipeline = Optional.empty();
    
    /**
     * The location of the pipeline expression
     */
    @ParameterField
    public Optional<URI> location = Optional.empty();
  }
  
  /**
   * Used only to get the resource factory that loads a script given by `location`.
   */
  private final Engine engine;
    
  /**
   * `build` binds its incoming parameters through this set to fill a `Params` object.
   */
  @Getter
  private final JavaParameterSet<Params> buildParameterSet = JavaParameterSet.fromBindingClass(Params.class);

  @Override
  public String getId() {
    return "pipeline";
  }

  @Override
  public ResultOrProblems<Model> build(Project project, BoundParameters buildWith) {
    Params params = buildParameterSet.bindToObject(buildWith).getBoundToObject();
    // Exactly one of `pipeline` and `location` must be given: giving both fails here, and giving
    // neither fails in the final else branch.
    if (params.pipeline.isPresent() && params.location.isPresent()) {
      return ResultOrProblems.failed(ParamProblems.get().mutuallyExclusive("pipeline", "location"));
    }
    Resource resource;
    if (params.pipeline.isPresent()) {
      // Inline script text is wrapped as a resource located at the project's output base location.
      resource = new StringResource(project.getOutputBaseLocation(), params.pipeline.get());
    } else if (params.location.isPresent()) {
      try {
        resource = engine.getResourceFactory().load(params.location.get());        
      } catch (TelberoIOException | ResourceLoadingException e) {
        // Load errors are returned as a problem against the `location` parameter instead of
        // propagating.
        return ResultOrProblems.failed(
            Problems.foundWith(Parameter.class, "location", Problems.caught(e)));
      }
    } else {
      return ResultOrProblems.failed(
          ParamProblems.oneOfTheseRequired(new String[] { "pipeline", "location"} ));
    }
    // Parse or step-name problems short-circuit through `flatMap`, so the model is only built from
    // a valid declaration.
    return parsePipelineDecl(resource).flatMap(
        pipelineAst -> build(buildWith, buildWith.getContext(), pipelineAst, resource));
  }
  
  private List<PipelineModelParameter> getPipelineParameters(
      PipelineDeclaration parsed, 
      Map<String, List<?>> unbound,
      BindingContext context,
      ProblemSink problemSink) {
    
    IniFileParameterBuilder parameterBuilder = new IniFileParameterBuilder(context.getProject());
    List<Problem> problems = new ArrayList<>();
    // Only unique tokens are used, so a parameter written several times in the script gives one
    // model parameter.
    List<ParameterToken> tokens = parsed.getUniqueParameters();
    List<PipelineModelParameter> collected = new ArrayList<>();
    for (ParameterToken parameterToken : tokens) {
      String paramName = parameterToken.getToken().getValue();
      Map<String, List<String>> templateConfig = new HashMap<>();
      // Collects template settings from keys such as "param.depth.template" for a parameter named
      // "depth", turning each value into its string form.
      for (String key : IniFileParameterBuilder.KEYS) {
          List<?> values = unbound.get(definitionKey(paramName, key));
          if (values != null) {
            templateConfig.put(key, Lists.transform(values, v -> v.toString()));
          }
      }
      boolean noSpecifiedTemplate = !templateConfig.containsKey("template");
      // With no explicit template key, a project template with the same name as the parameter is
      // used implicitly.
      if ( noSpecifiedTemplate && context.getProject().getParameterTemplates().getOr(paramName).isPresent()) {
        templateConfig.put("template", List.of(paramName));   
      }
      // A template that fails to build is reported as a warning and replaced by the empty
      // template, so a bad template alone never fails the build.
      ParameterTemplate template = ProblemException.catching(() -> 
            parameterBuilder.build(templateConfig)).map(t -> t, prob -> prob.withSeverity(Severity.WARNING)).
            addProblemsTo(problems).orElse(ParameterTemplate.EMPTY);
      
      PipelineModelParameter parameter = PipelineModelParameter.create(paramName, template);
      // a value given for the parameter itself becomes its default value
      List<?> values = unbound.get(definitionKey(paramName));
      // A value given as "param.<name>" wins over the template's default. Only the first value is
      // used, and any extra values add a warning.
      if (values != null && values.size() > 0) {
        parameter = parameter.withDefaultValue(context, values.get(0));
        if (values.size() > 1) {
          problems.add(ParamProblems.get().wrongNumberGiven(paramName, "1", values.size()).withSeverity(Severity.WARNING));
        }
      } else if (template.getDefaultValue().isPresent()) {
        parameter = parameter.withDefaultValue(context, template.getDefaultValue().get()); 
      }
      
      collected.add(parameter);
    }
    // Problems go to the sink only after every parameter has been processed.
    problems.forEach(problemSink);
    return collected;
  }
  
  /**
   * For example, ("depth") gives "param.depth" and ("depth", "template") gives
   * "param.depth.template".
   */
  private String definitionKey(String paramName, String... subKeys) {
    return String.join(".", ListUtils.concat(Arrays.asList("param", paramName),
      Arrays.asList(subKeys)));
  }
  
  private ResultOrProblems<PipelineDeclaration> parsePipelineDecl(Resource pipelineSource) {
    // The naming policy starts with no reserved names, so names come only from the script's own
    // steps.
    return ExpressionParser.parseParameterizedPipeline(pipelineSource).flatMap(
        decl -> decl.checkValid(decl.getStepNameFunction(new DefaultStepNamingPolicy())));
  }
  
  private ResultOrProblems<Model> build(BoundParameters builtWith, 
      BindingContext context, PipelineDeclaration pipeline, Resource pipelineSource) {
    List<Problem> problems = new ArrayList<>();
    // The extraneous values are those that did not match the framework's own `Params` fields. They
    // carry both parameter definitions and parameter values.
    List<PipelineModelParameter> parameters = getPipelineParameters(pipeline, builtWith.getExtraneous(), context,
        p -> problems.add(p));
    for (ModelParameter param : parameters) {
      // A pipeline parameter whose name clashes with one of the framework's own bound parameters
      // is reported, but the build continues.
      if (builtWith.getBoundTo().contains(param.getName())) {
        problems.add(GeneralProblems.get().nameAlreadyUsedBy(param.getName(), ModelFramework.class, Parameter.class));
      }
    }
    ParameterSet parameterSet = new ParameterSet(Lists.transform(parameters, mp -> mp.getParameter()));
    // The definition keys are removed before binding, so only actual parameter values remain to
    // bind.
    Map<String, List<?>> unbound = getUnboundMap(builtWith.getExtraneous(), parameters);
    return buildWithIncompleteParameters(parameterSet.bind(context, unbound).withMoreProblems(problems), 
        bound -> new PipelineModelImpl(builtWith, bound, pipeline, pipelineSource, parameters));
  }
    
  /**
   * Removes "param.<name>" and every "param.<name>.<key>" entry for each parameter. Remaining
   * entries, such as a plain "depth" value, are left to bind to the pipeline parameters.
   */
  private Map<String, List<?>> getUnboundMap(Map<String, List<?>> extraneous, List<PipelineModelParameter> parameters) {
    Map<String, List<?>> unbound = Maps.newHashMap(extraneous);
    for (ModelParameter param : parameters) { 
      unbound.remove(definitionKey(param.getName()));
      IniFileParameterBuilder.KEYS.forEach(key -> unbound.remove(definitionKey(param.getName(), key)));
    }
    return unbound;
  }
  
  /**
   * Keeps the parsed declaration with its parameter tokens and, after realization, the declaration
   * with those tokens substituted.
   */
  private class PipelineModelImpl extends BaseModel2<Params> {

    @Getter
    private final PipelineDeclaration parameterizedPipeline;
    
    /**
     * Not final: it is replaced on each call to `realize`, so it reflects the most recent
     * substitution.
     */
    @Getter
    private PipelineDeclaration pipeline;
    
    PipelineModelImpl(BoundParameters typeParameters,
        BoundParameters bound, 
        PipelineDeclaration parameterizedPipeline,
        Resource pipelineSource,
        List<PipelineModelParameter> parameters) {
      super(ParameterizedPipelineModelFramework.this, typeParameters, bound, parameters);
      this.parameterizedPipeline = parameterizedPipeline;
    }
    
    @Override
    public ResultOrProblems<RealizedPipeline> realize(ExecutionContext context) {
      return getBoundParameters().flatMap(boundParameters -> {
        // Maps each unique parameter name to the expression built from its bound value.
        Map<String,Expression> toReplace = parameterizedPipeline.getUniqueParameters()
                                                                .stream()
                                                                .map(token -> token.getValue())
                                                                .map(paramName -> Pair.of(paramName, getExpression(paramName)))
                                                                .collect(Pair.toMap());

        // ensure we don't contain now invalid values.
        List<Problem> paramProblems = new ArrayList<>();
        // Every parameter is validated before substitution, and any error stops realization.
        toReplace.keySet().forEach(paramName -> 
              paramProblems.addAll(validateParameter(paramName)));
        if (Problem.hasErrors(paramProblems)) {
          return ResultOrProblems.failed(paramProblems);
        }
        
        // `replaceParameters` returns a pair whose left side is the substituted declaration.
        pipeline = parameterizedPipeline.replaceParameters(toReplace).getLeft();
        RealizedPipeline realized = context.realize(pipeline);          
        // On failure the failures are returned. Otherwise warnings are moved into the context's
        // problem sink before the result is returned.
        if (realized.hasFailures()) {
          return ResultOrProblems.failed(realized.getFailures());
        }
        realized = realized.drainWarnings(context.getProblemSink());
        return ResultOrProblems.of(realized);
      });
    
    }
    
    private Expression getExpression(String parameterName) {
      // The cast holds because every model parameter passed to this model is created as a
      // `PipelineModelParameter`.
      return this.getModelParameter(parameterName).map(
          mp -> ((PipelineModelParameter)mp).getExpression(getBoundParameters())).orElse(null);
    }
    
    @SuppressWarnings("unchecked")
    private List<Problem> validateParameter(String parameterName) {
      // A name with no matching model parameter gives no problems.
      return this.getModelParameter(parameterName).map(
          mp -> ((PipelineModelParameter)mp).validateExpression(getBoundParameters())).orElse(Collections.EMPTY_LIST);

    }

  }
}
