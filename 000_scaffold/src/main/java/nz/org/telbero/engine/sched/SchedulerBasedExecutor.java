// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.sched;

import java.util.concurrent.CompletableFuture;

import lombok.Getter;
import lombok.Setter;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.output.PipelineJobContext;
import nz.org.telbero.engine.pipeline.ExecutionResult;
import nz.org.telbero.engine.pipeline.PipelineExecutor;

public class SchedulerBasedExecutor implements PipelineExecutor {
  @Getter @Setter private int numThreads = 1;

  public SchedulerBasedExecutor(Engine engine) {
  }

  @Override
  public CompletableFuture<ExecutionResult> execute(PipelineJobContext context) {
    return CompletableFuture.failedFuture(new UnsupportedOperationException("pipelines do not run yet"));
  }
}
