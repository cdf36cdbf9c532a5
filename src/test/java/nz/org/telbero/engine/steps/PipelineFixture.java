package nz.org.telbero.engine.steps;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nz.org.telbero.config.Config;
import nz.org.telbero.engine.DefaultEngine;
import nz.org.telbero.engine.DefaultProject;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.bind.DefaultBindingContext;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.output.PipelineJobContext;
import nz.org.telbero.engine.output.PipelineOutputContainer;
import nz.org.telbero.engine.output.SinkParameters;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.ExecutionResult;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.Sink;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.rl.DefaultOperators;
import nz.org.telbero.engine.rl.LanguageFunctions;
import nz.org.telbero.engine.rl.LogicFunctions;
import nz.org.telbero.engine.types.RelationType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.PipelineParserTest;

/**
 * An engine with the pipeline steps, a project whose functions include in-memory relations, and a run of pipelines
 * whose outputs are kept by name.
 */
public class PipelineFixture implements AutoCloseable {

  public final DefaultEngine engine = new DefaultEngine();
  public final DefaultProject project = new DefaultProject(engine, Config.empty(URI.create("file:/tmp/")));
  /**
   * The context of the last pipeline realized: each has its own, as its metrics are named by its steps.
   */
  public ExecutionContext context;

  /**
   * The tuples of each output by name, as the last run gave them; an output that was not finished is missing.
   */
  public final Map<String, List<Tuple>> outputs = new LinkedHashMap<>();

  public PipelineFixture() {
    engine.getBinders().addAll(DefaultBindingContext.DEFAULT_BINDERS);
    engine.getPipelineSteps().addAll(List.of(new RelationInputStep(engine), new SelectStep(engine),
        new FilterStep(engine), new JoinStep(engine), new UnnestStep(engine), new SortStep(engine),
        new SaveStep(engine), new EnlargeStep(engine), new SubpipelineStep(engine)));
    project.getFunctionSet().insertFirst(DefaultOperators.INSTANCE);
    project.getFunctionSet().addAll(LogicFunctions.LOGIC_FUNCTIONS);
    project.getFunctionSet().addAll(LanguageFunctions.FUNCTIONS);
  }

  /**
   * {@code name()} gives a relation of the tuples.
   */
  public PipelineFixture relation(String name, Struct type, Tuple... tuples) {
    Relation relation = new Relation() {
      @Override
      public Struct getType() {
        return type;
      }

      @Override
      public TupleIterator iterator() {
        return TupleIterator.wrapped(List.of(tuples).iterator());
      }

      @Override
      public String getSourceInformation() {
        return name;
      }
    };
    project.getFunctionSet().add(
        TelberoFunction.create(this, List.of(), new RelationType(type), args -> relation).identified(name));
    return this;
  }

  public RealizedPipeline realize(String pipeline) {
    if (context != null) {
      context.close();
    }
    context = project.newExecutionContext();
    return context.realize(PipelineParserTest.parse(pipeline).get());
  }

  /**
   * The text of the problems of the failures of the pipeline, which must fail to realize.
   */
  public String failures(String pipeline) {
    RealizedPipeline realized = realize(pipeline);
    if (!realized.hasFailures()) {
      throw new AssertionError("The pipeline realized: " + pipeline);
    }
    return realized.getFailures().stream().map(PipelineFixture::text).collect(Collectors.joining("\n"));
  }

  private static String text(Problem problem) {
    return problem.getMessage() + problem.getChildren().stream().map(PipelineFixture::text)
        .collect(Collectors.joining(" "));
  }

  /**
   * Runs the pipeline, waiting for it to finish.
   */
  public ExecutionResult run(RealizedPipeline pipeline) throws Exception {
    outputs.clear();
    PipelineOutputContainer container = new PipelineOutputContainer() {
      @Override
      public ResultOrProblems<Sink> createSinkForStep(SinkParameters parameters) {
        List<Tuple> written = new ArrayList<>();
        return ResultOrProblems.of(new Sink() {
          @Override
          public synchronized void accept(Tuple tuple) {
            written.add(tuple);
          }

          @Override
          public synchronized void finish() {
            outputs.put(parameters.getName(), written);
          }
        });
      }

      @Override
      public void close() {
      }
    };
    return engine.getPipelineExecutor().execute(new PipelineJobContext(pipeline, container)).get();
  }

  /**
   * The tuples of the pipeline's one output.
   */
  public List<Tuple> run(String pipeline) throws Exception {
    run(realize(pipeline));
    return outputs.values().iterator().next();
  }

  @Override
  public void close() {
    if (context != null) {
      context.close();
    }
    engine.close();
  }
}
