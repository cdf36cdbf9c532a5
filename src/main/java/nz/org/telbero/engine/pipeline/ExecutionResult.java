package nz.org.telbero.engine.pipeline;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import nz.org.telbero.engine.output.PipelineJobContext;

/**
 * What a pipeline job is writing to: the sink that each step's output went to.  {@link #waitForCompletion()}
 * returns once all of them are written.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ExecutionResult {

    @Getter private final PipelineJobContext jobContext;
    @Getter private final Map<RealizedStep, Sink> sinks;
    private final Runnable waiter;

    /**
     * @param waiter returns once every sink is written, or throws {@link ExecutionException}
     */
    public static ExecutionResult create(PipelineJobContext jobContext, Map<RealizedStep, Sink> sinks,
            Runnable waiter) {
        return new ExecutionResult(jobContext, sinks, waiter);
    }

    /**
     * Blocks until every sink is written.
     *
     * @throws ExecutionException when running the pipeline failed
     */
    public void waitForCompletion() {
        waiter.run();
    }
}
