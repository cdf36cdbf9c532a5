/*
 * Builds the per-run resources for one project: a fresh temp directory under the engine's temp
 * directory, a metric registry, a binding context with bookmark and scalar binders added, and a
 * realization context whose expression realizer is exposed. The constructor creates the binding
 * context before the realization context because the latter is given it. close deletes the temp
 * directory if it still exists, logging any failure instead of throwing. Bookmarks passed to
 * markUsed collect in a set.
 */
package nz.org.telbero.engine.pipeline;

import com.codahale.metrics.MetricRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.bind.DefaultBindingContext;
import nz.org.telbero.engine.bind.ResolvedBookmarkBinder;
import nz.org.telbero.engine.bind.SelfDescribingScalarDataBinder;
import nz.org.telbero.engine.data.Bookmark;
import nz.org.telbero.engine.rl.DefaultRealizationContext;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.util.FileUtils;
import nz.org.telbero.problem.ProblemSink;

@Slf4j
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
public class DefaultExecutionContext implements ExecutionContext {

    Project project;
    ProblemSink problemSink;
    PipelineExecutor pipelineExecutor;
    Engine engine;
    Path tempDirectory;
    /**
     * One registry per context, handed to the realization context built in the constructor.
     */
    MetricRegistry metricRegistry = new MetricRegistry();
    BindingContext bindingContext;
    ExpressionRealizer expressionRealizer;
    RealizationContext realizationContext;
    /**
     * A set, so marking the same bookmark twice keeps a single entry.
     */
    Set<Bookmark> usedBookmarks = new HashSet<>();

    public DefaultExecutionContext(Project project, ProblemSink problemSink) {
        this.pipelineExecutor = project.getEngine().getPipelineExecutor();
        this.project = project;
        this.problemSink = problemSink;
        this.engine = project.getEngine();
        try {
            // An IOException is rethrown unchecked, so a context is never built without its temp
            // directory.
            this.tempDirectory = Files.createTempDirectory(engine.getTempDirectory(), "execution-context-");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        this.bindingContext = new DefaultBindingContext(project, problemSink);
        this.bindingContext.addBinder(new ResolvedBookmarkBinder(this));
        this.bindingContext.addBinder(new SelfDescribingScalarDataBinder());

        this.realizationContext = new DefaultRealizationContext(project, metricRegistry, bindingContext, problemSink);
        this.expressionRealizer = realizationContext.getExpressionRealizer();
    }

    public void close() {
        try {
            if (Files.exists(tempDirectory)) {
                FileUtils.removeDirectory(tempDirectory);
            }
        } catch (IOException e) {
            log.warn("could not delete execution context temp directory", e);
        }
    }

    @Override
    public PipelineRealizer getPipelineRealizer() {
        // Each call returns a new realizer bound to this context.
        return new DefaultPipelineRealizer(this);
    }

    public ExecutionContext getOriginalContext() {
        return this;
    }

    @Override
    public void markUsed(Bookmark bookmark) {
        usedBookmarks.add(bookmark);
    }

}
