package nz.org.telbero.engine.pipeline;

import java.util.concurrent.CompletableFuture;

import nz.org.telbero.engine.output.PipelineJobContext;

public interface PipelineExecutor {

    /**
     * Runs the job asynchronously; success or failure arrives through the returned future.
     */
    CompletableFuture<ExecutionResult> execute(PipelineJobContext context);

    /**
     * The number of threads to use to do the execution.
     * @param n
     */
    void setNumThreads(int n);

    int getNumThreads();
}
