package nz.org.telbero.engine.output;

import lombok.Getter;

import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.Sink;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * A container whose outputs take the format of the options when their step names none.
 */
public abstract class BasePipelineOutputContainer implements PipelineOutputContainer {

    @Getter protected final RealizedPipeline pipeline;
    @Getter protected final PipelineOutputOptions options;

    public BasePipelineOutputContainer(RealizedPipeline pipeline, PipelineOutputOptions options) {
        this.pipeline = pipeline;
        this.options = options;
    }

    @Override
    public ResultOrProblems<Sink> createSinkForStep(SinkParameters parameters) {
        if (parameters.getFormat().isPresent()) {
            return createSink(parameters);
        }
        return createSink(new SinkParameters(parameters.getName(), parameters.getType(), options.getFormat()));
    }

    /**
     * The sink for the output, whose format is the step's, else the options', else none.
     */
    protected abstract ResultOrProblems<Sink> createSink(SinkParameters parameters);
}
