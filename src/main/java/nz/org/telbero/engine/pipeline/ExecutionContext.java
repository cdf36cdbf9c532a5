package nz.org.telbero.engine.pipeline;

import com.codahale.metrics.MetricRegistry;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.data.Bookmark;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.PipelineDeclaration;

/**
 * A 'context' for realizing and running telbero pipelines, giving access to the engine, project and
 * the various services a pipeline needs.
 * <p>
 *   It is closable so that an implementation can release any resources it holds once the pipeline is done.
 * </p>
 */
public interface ExecutionContext extends AutoCloseable {

    /**
     * Returns the engine component that instantiated this execution context.
     */
    Engine getEngine();

    /**
     * Returns the underlying telbero project that is getting 'executed'
     */
    Project getProject();

    /**
     * Delegates to the realization context, so this always returns the same realizer that
     * realization itself uses.
     */
    default ExpressionRealizer getExpressionRealizer() {
        return getRealizationContext().getExpressionRealizer();
    }

    /**
     * Returns the binding context to use when binding parameters.
     */
    BindingContext getBindingContext();

    /**
     * Returns the metric registry to use for reporting metrics from this particular execution.
     */
    MetricRegistry getMetricRegistry();

    /**
     * Returns the executor that runs pipelines for this context.
     */
    PipelineExecutor getPipelineExecutor();

    /**
     * Returns a directory, somewhere on the local system, that can be used freely by this pipeline.
     */
    Path getTempDirectory();

    /**
     * Narrows AutoCloseable's close so callers need not handle a checked exception.
     */
    @Override
    void close();

    RealizationContext getRealizationContext();


    PipelineRealizer getPipelineRealizer();

    /**
     * Realization is handed to the pipeline realizer; the parameters map names to expressions.
     */
    default RealizedPipeline realize(PipelineDeclaration ast, Map<String, Expression> pipelineParameters) {
        return getPipelineRealizer().realize(ast, pipelineParameters);
    }

    default RealizedPipeline realize(PipelineDeclaration ast) {
        // Same as above with no pipeline parameters: an empty, immutable map is passed.
        return realize(ast, Map.of());
    }

    ProblemSink getProblemSink();

    ExecutionContext getOriginalContext();

    /**
     * Marks a given bookmark as being used/relevant for this pipeline.
     */
    void markUsed(Bookmark bookmark);

    Set<Bookmark> getUsedBookmarks();

}
