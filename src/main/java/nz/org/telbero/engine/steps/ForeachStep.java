package nz.org.telbero.engine.steps;

import static nz.org.telbero.rl.ExpressionParser.parseString;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.FunctionSet;
import nz.org.telbero.engine.OsUtils;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.engine.projection.SelectProjector;
import nz.org.telbero.engine.relation.EmptyRelation;
import nz.org.telbero.engine.resource.StringResource;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.TokenTypes;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.InputChain;
import nz.org.telbero.rl.ast.ListDeclaration;
import nz.org.telbero.rl.ast.MinimalVisitor;
import nz.org.telbero.rl.ast.ParameterToken;
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.rl.ast.StepReference;

public class ForeachStep extends BaseStep<ForeachStep.Parameters> {
  private static final String FOREACH_FUNCTION_NAME = "rs_foreach_body";
  private static final String PARAM_NAME_ITEM = "item";
  private static final String PARAM_NAME_INDEX = "index";

  /**
   * Index is a Long position for list and scalar items, or the attribute name for struct items,
   * matching foreachIndexType.
   */
  private record Item(Object index, Type type, Object value) {}

  public static class Parameters {
    @ParameterField public Expression items;

    @ParameterField public InputChain pipeline;

    // We need access to the RealizationInput during realization, so we store it in the parameters
    // object but not have it be realized.
    public RealizationInput rInput;

    /**
     * Switched to TEXT only when the items come from a struct's attributes.
     */
    Type foreachIndexType = Types.INTEGER;
    List<Item> foreachItems;
  }

  public interface LocalProblems extends ProblemFactory {
    Problem foundWithItem(Object item);

    static LocalProblems get() {
      return Problems.get(LocalProblems.class);
    }

    static Problem foundWithItem(Object item, Problem.Severity severity, List<Problem> children) {
      return get().foundWithItem(item).withSeverity(severity).withChildren(children);
    }
  }

  public ForeachStep(Engine engine) {
    // At most one input dependency is accepted.
    super(engine, Range.closed(0, 1), List.of());
  }

  @Override
  public RealizedPipeline realize(RealizationInput input) {
    // Problems from parameter binding or realization are attached to a prototype step added to the
    // pipeline, so the failure is reported at this step rather than thrown.
    return buildParametersObject(input)
        .flatMap(params -> realizeWithParams(input, params))
        .orElseGet(
            problems ->
                input.getRealizedPipeline().add(input.newPrototypeStep().withProblems(problems)));
  }

  @Override
  public ResultOrProblems<? extends Realized> realize(Parameters params) {
    // Realization needs the RealizationInput for dependencies, the prototype step and the
    // surrounding pipeline, none of which the parameters alone carry.
    throw new UnsupportedOperationException("Use realize(RealizationInput) instead");
  }

  private ResultOrProblems<RealizedPipeline> realizeWithParams(
      RealizationInput input, Parameters params) {

    return validateInputHandling(input, params)
        .flatMap(this::validateAndBuildItems)
        .flatMap(validated -> new Instance(input, params).realize());
  }

  private ResultOrProblems<Parameters> validateInputHandling(
      RealizationInput input, Parameters params) {
    // Do some basic validation on input and pipeline
    boolean hasDependency = input.getDependencies().size() == 1;
    // The pipeline expects input only when its first chain element is a step reference.
    boolean expectsInput = startsWithStepReference(params.pipeline);

    // Input and an opening step reference must be present together, or both absent.
    if (hasDependency && !expectsInput) {
      RealizedStep originalInputStep = input.getDependencies().get(0);
      return ResultOrProblems.failed(
          SubpipelineStep.PROBLEMS.inStepRefMissing(originalInputStep.getStepName()));
    }
    if (!hasDependency && expectsInput) {
      return ResultOrProblems.failed(SubpipelineStep.PROBLEMS.inStepRefButNoInput());
    }

    return ResultOrProblems.of(params);
  }

  private ResultOrProblems<Parameters> validateAndBuildItems(Parameters params) {
    // A ProblemException from getOrThrow becomes a failed result, grouped under "items".
    return ProblemException.catching(
            () -> {
              // The items parameter is dealt with differently depending on what it is.
              //
              // A list literal has each of its elements realized to a constant separately.
              //
              // All other expressions are realized to a constant at realization time and the
              // type of the constant decides whether it is treated as a list, a struct or a
              // single item.
              Optional<ListDeclaration> listDecl = params.items.isA(ListDeclaration.class);
              if (listDecl.isPresent()) {
                buildItemsFromListDeclaration(listDecl.get(), params);
                return params;
              }
              // realize/evaluate the constant to get at its value and type
              RealizedExpression constExpr =
                  params
                      .rInput
                      .getRealizationContext()
                      .getExpressionRealizer()
                      .realizeConstant(params.items)
                      .getOrThrow();
              // Order matters here: a list gives one item per element, a struct one item per
              // attribute, anything else a single item with index 0.
              RSList listType = constExpr.getResultType().find(RSList.class).orElse(null);
              if (listType == null) {
                Struct structType = constExpr.getResultType().find(Struct.class).orElse(null);
                if (structType == null) {
                  // simple scalar/singular type
                  params.foreachItems =
                      List.of(new Item(0L, constExpr.getResultType(), constExpr.evaluateConstant()));
                } else {
                  // Unpack the struct attributes into foreach items
                  buildItemsFromStructAttributes((Tuple) constExpr.evaluateConstant(), params);
                }
              } else {
                List items = (List) constExpr.evaluateConstant();
                params.foreachItems = new ArrayList<>(items.size());
                for (int i = 0; i < items.size(); i++) {
                  // Elements take the list's member type, not a type of their own.
                  params.foreachItems.add(new Item(Long.valueOf(i), listType.getMemberType(), items.get(i)));
                }
              }
              return params;
            })
        .composeProblems(Problems.foundWith("items"));
  }

  private void buildItemsFromListDeclaration(ListDeclaration list, Parameters params)
      throws ProblemException {
    params.foreachItems = new ArrayList<>(list.getElements().size());
    for (int i = 0; i < list.getElements().size(); i++) {
      Expression itemExpr = list.getElements().get(i);
      RealizedExpression constExpr =
          params
              .rInput
              .getRealizationContext()
              .getExpressionRealizer()
              .realizeConstant(itemExpr)
              .getOrThrow();
      params.foreachItems.add(
          new Item(Long.valueOf(i), constExpr.getResultType(), constExpr.evaluateConstant()));
    }
  }

  private void buildItemsFromStructAttributes(Tuple tuple, Parameters params) {
    Struct structType = tuple.getStruct();
    // Values are matched to members by position, so toArray order must follow the struct's member
    // order.
    List<Object> items = Arrays.asList(tuple.toArray());
    params.foreachIndexType = Types.TEXT;
    params.foreachItems = new ArrayList<>(items.size());
    for (int i = 0; i < structType.getMembers().size(); i++) {
      params.foreachItems.add(
          new Item(
              structType.getMembers().get(i).getKey(),
              structType.getMembers().get(i).getType(),
              items.get(i)));
    }
  }

  private boolean startsWithStepReference(InputChain pipeline) {
    return pipeline.getChain().getFirst().isA(StepReference.class).isPresent();
  }

  private class LoopWithOutput {
    // builder for the loop body
    ChildPipelineBuilder builder;
    RealizedStep output;
  }

  private class Instance {
    RealizationInput input;
    Parameters params;
    FunctionSet functionSet;

    List<Problem> warnings = new ArrayList<>();
    List<Problem> errors = new ArrayList<>();
    List<LoopWithOutput> loopState = new ArrayList<>();
    RealizedPipeline combinedPipeline;

    Instance(RealizationInput input, Parameters params) {
      this.input = input;
      this.params = params;
      this.combinedPipeline = input.getRealizedPipeline();
      functionSet = params.rInput.getRealizationContext().getProject().getFunctionSet();
    }

    ResultOrProblems<RealizedPipeline> realize() {
      // If there are no items we end here, emitting an empty step only when there is input.
      if (params.foreachItems.isEmpty()) {
        // With no items but an input, a step selecting "{}" from the input is added, so downstream
        // steps still see one step here, producing an empty struct.
        if (startsWithStepReference(params.pipeline)) {
          // this is then an in-step-ref and it should be passed forwards
          RealizedStep emptyStep =
              input
                  .newPrototypeStep()
                  .realizedBy(ForeachStep.this)
                  .withResult(
                      SelectProjector.realize(
                          input.getDependencies().get(0).getProduces(),
                          parseString("{}"),
                          input.getRealizationContext().getExpressionRealizer()));
          return ResultOrProblems.of(input.getRealizedPipeline().add(emptyStep));
        } else {
          return ResultOrProblems.of(input.getRealizedPipeline());
        }
      }

      // Each iteration is realized with its own 'rs_foreach_body' function. If a function of
      // that name is already present in the function set, it is removed during realization and
      // restored afterwards.
      IdentifiedFunction previousForeachFunction = removeForeachFunction();
      // The finally block restores any user-defined rs_foreach_body even if realizing an iteration
      // throws.
      try {
        realizeLoop();
      } finally {
        restoreForeachFunction(previousForeachFunction);
      }
      // Output is appended even when some iterations failed; the errors then replace the pipeline
      // as the result.
      appendOutput();
      if (errors.isEmpty()) {
        return ResultOrProblems.of(combinedPipeline);
      } else {
        return ResultOrProblems.failed(errors);
      }
    }

    private IdentifiedFunction removeForeachFunction() {
      // Temporarily remove the old version of the foreach function
      // if it already exists in the project's function set.
      IdentifiedFunction previousForeachFunction =
          functionSet.getOr(FOREACH_FUNCTION_NAME).orElse(null);
      if (previousForeachFunction != null) {
        functionSet.remove(FOREACH_FUNCTION_NAME);
      }
      return previousForeachFunction;
    }

    private void restoreForeachFunction(IdentifiedFunction previousForeachFunction) {
      // In case we removed an old version of the foreach function from the project's function set,
      // restore it.
      if (previousForeachFunction != null) {
        functionSet.add(previousForeachFunction);
      }
    }

    private void realizeLoop() {
      Map<Object, List<Problem>> loopWarnings = new HashMap<>();
      Map<Object, List<Problem>> loopErrors = new HashMap<>();

      for (int i = 0; i < params.foreachItems.size(); i++) {

        Item item = params.foreachItems.get(i);
        // Each iteration combines with the pipeline built so far, so steps from earlier iterations
        // stay in place.
        ChildPipelineBuilder builder =
            new ChildPipelineBuilder(input, params.pipeline).combineWith(combinedPipeline);
        // We mostly deal with the loop ourselves, but we leverage ChildPipelineBuilder to
        // do the "in-step-ref" handling.
        if (startsWithStepReference(params.pipeline)) {
          RealizedStep originalInputStep = input.getDependencies().get(0);
          builder.addInputStep(
              originalInputStep, params.pipeline.getChain().getFirst().getIdent());
        }
        // The item parameter is rewritten to call rs_foreach_body(), which returns this
        // iteration's constant.
        builder.addParameter(
            PARAM_NAME_ITEM,
            parseString(String.format("%s().%s", FOREACH_FUNCTION_NAME, PARAM_NAME_ITEM)));
        addIndexParameterIfReferenced(builder, params.pipeline);
        // Keeps iteration steps distinct, e.g. step "loop" with index 2 gives prefix "loop[2].",
        // and struct attribute "a" gives "loop[a].".
        builder.setChildStepPrefix(input.getName() + "[" + item.index() + "].");

        IdentifiedFunction foreachBody = createForeachBodyFunction(item, params);
        RealizedPipeline childPipeline;
        try {
          // Only one rs_foreach_body exists at a time; removing it in finally keeps one
          // iteration's value from leaking into the next.
          functionSet.add(foreachBody);
          childPipeline = builder.realizeChild();
        } finally {
          functionSet.remove(foreachBody.getId());
        }

        if (childPipeline.hasFailures()) {
          // Problems are keyed by item value, so items with equal values share one entry and the
          // later iteration replaces the earlier.
          loopErrors.put(item.value(), childPipeline.getFailures());
        } else {
          List<Problem> childProblems = new ArrayList<>();
          // gather any warnings from the child pipeline
          builder.drainWarningsFromChild(childProblems::add);
          if (!childProblems.isEmpty()) {
            loopWarnings.put(item.value(), childProblems);
          }
          // filter to only the endSteps that have produces
          List<RealizedStep> endSteps =
              childPipeline.getEndSteps().stream().filter(rs -> rs.getProduces().size() > 0).toList();

          // Only iterations without failures are merged into the combined pipeline.
          combinedPipeline = builder.combine();
          if (!endSteps.isEmpty()) {
            LoopWithOutput loop = new LoopWithOutput();
            loop.builder = builder;
            loop.output = builder.getRebuiltEndStep(params.pipeline);
            loopState.add(loop);
          }
        }
      }
      // errors/warnings that are identical for every iteration are collapsed into one
      addToProblems(loopErrors, errors, Problem.Severity.ERROR);
      addToProblems(loopWarnings, warnings, Problem.Severity.WARNING);
    }

    private void addToProblems(
        Map<Object, List<Problem>> loopProblems, List<Problem> addTo, Problem.Severity severity) {

      // Identical problem lists from every item are reported once under "pipeline" rather than
      // repeated per item.
      if (sameProblems(loopProblems)) {
        var problems = loopProblems.values().stream().findFirst().get();
        addTo.add(Problems.foundWith("pipeline", problems));
      } else {
        // Walking the items, not the map, reports problems in item order.
        for (Item item : params.foreachItems) {
          if (loopProblems.containsKey(item.value())) {
            addTo.add(
                LocalProblems.foundWithItem(item.value(), severity, loopProblems.get(item.value())));
          }
        }
      }
    }

    private boolean sameProblems(Map<Object, List<Problem>> toCheck) {
      // Collapsing requires that every item reported problems; with duplicate values the map is
      // smaller than the item list and never collapses.
      if (toCheck.isEmpty() || toCheck.size() != params.foreachItems.size()) {
        return false;
      }
      // all problems should be the same to collapse into one
      List<List<Problem>> values = toCheck.values().stream().toList();
      if (values.isEmpty()) {
        return false;
      }
      List<Problem> first = values.get(0);
      return values.stream().allMatch(v -> v.equals(first));
    }

    private IdentifiedFunction createForeachBodyFunction(Item item, Parameters params) {
      // The return type is a struct of index then item, the same order as the values in the tuple
      // below.
      var returnType =
          Struct.of(
              PARAM_NAME_INDEX, params.foreachIndexType, PARAM_NAME_ITEM, item.type());

      // Takes no arguments and returns the same tuple on every call.
      return TelberoFunction.create(
              this,
              List.of(),
              returnType,
              x -> Tuple.ofValues(returnType, item.index(), item.value()))
          .identified(FOREACH_FUNCTION_NAME);
    }

    private void appendOutput() {
      // Now we combine the outputs of the loop. If a loop did not produce post-foreach output, we
      // don't include it.
      if (loopState.isEmpty()) {
        // We can end up here if none of the foreach items produces any output.  This is analogous
        // to the empty list case above.
        RealizedStep emptyStep =
            input
                .newPrototypeStep()
                .realizedBy(ForeachStep.this)
                .withDependencies(List.of())
                .withResult(ResultOrProblems.of(new EmptyRelation(Struct.EMPTY_STRUCT), warnings));
        combinedPipeline = combinedPipeline.add(emptyStep);
      } else if (loopState.size() == 1) {
        // If there is exactly one post-foreach output step, we append an identity operation after
        // it.
        LoopWithOutput loop = loopState.get(0);
        // A single output is passed through unchanged by this step, which also carries the
        // warnings.
        RealizedStep identityStep =
            input
                .newPrototypeStep()
                .realizedBy(ForeachStep.this)
                .withDependencies(loop.output)
                .withIdentityProjection()
                .withProblems(warnings);
        combinedPipeline = combinedPipeline.add(identityStep);
      } else {
        // We have multiple output steps, and we need to union them together. We create a new
        // union step for this. It is named the same as the foreach step, but with a .union
        // suffix.
        StringBuilder builder = new StringBuilder();
        // For step "loop" the union step is "loop.union"; names are quoted because they contain
        // dots and brackets.
        String unionStepName = input.getName() + ".union";
        String unionStepIdent = TokenTypes.quoteIdent(unionStepName);
        // The generated text declares the union step, then adds one "output -> union" line per
        // loop output.
        builder.append("union() as " + unionStepIdent).append(OsUtils.LINE_SEPARATOR);
        for (LoopWithOutput loop : loopState) {
          RealizedStep outputStep = loop.output;
          builder
              .append(TokenTypes.quoteIdent(outputStep.getName()))
              .append(" -> ")
              .append(unionStepIdent)
              .append(OsUtils.LINE_SEPARATOR);
        }
        combinedPipeline =
            input
                .getExecutionContext()
                .getPipelineRealizer()
                .realize(
                    combinedPipeline,
                    ExpressionParser.INSTANCE
                        .parsePipeline(StringResource.internal("foreach", builder.toString()))
                        .get());

        RealizedStep unionStep =
            combinedPipeline
                .getStep(unionStepName)
                .get(); // we know we have union step after realize.

        // The union is followed by this step's own identity step, as in the single-output case.
        RealizedStep wellKnownStep =
            input
                .newPrototypeStep()
                .realizedBy(ForeachStep.this)
                .withDependencies(unionStep)
                .withIdentityProjection()
                .withProblems(warnings);
        combinedPipeline = combinedPipeline.add(wellKnownStep);
      }
    }
  }

  /**
   * The index parameter is only added when the pipeline contains a parameter token named "index".
   */
  private void addIndexParameterIfReferenced(ChildPipelineBuilder builder, InputChain pipeline) {
    // Walk the AST and if we encounter a parameter named 'index', then we add the 'index'
    // expression
    AtomicBoolean seen = new AtomicBoolean(false);
    pipeline.accept(
        new MinimalVisitor<Void>() {
          @Override
          public Void visit(ParameterToken parameterToken, Void data) {
            if (parameterToken.getValue().equals(PARAM_NAME_INDEX)) {
              seen.set(true);
            }
            return null;
          }
        },
        null);

    if (seen.get()) {
      builder.addParameter(
          PARAM_NAME_INDEX,
          parseString(String.format("%s().%s", FOREACH_FUNCTION_NAME, PARAM_NAME_INDEX)));
    }
  }
}
