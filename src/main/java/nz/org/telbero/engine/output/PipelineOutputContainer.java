package nz.org.telbero.engine.output;

import nz.org.telbero.engine.pipeline.Sink;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Where the outputs of one run of a pipeline go: a sink for each output that a step saves.
 */
public interface PipelineOutputContainer extends AutoCloseable {

    /**
     * A sink that stores the tuples given to it as the named output.
     */
    ResultOrProblems<Sink> createSinkForStep(SinkParameters parameters);

    @Override
    void close();
}
