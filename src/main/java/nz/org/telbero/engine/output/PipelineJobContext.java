package nz.org.telbero.engine.output;

import com.codahale.metrics.MetricRegistry;

import lombok.Getter;

import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.RealizedPipeline;

/**
 * One run of a realized pipeline: the pipeline, the container its outputs are stored in, and the metrics that show
 * the run's progress.
 */
@Getter
public class PipelineJobContext {

    private final RealizedPipeline realizedPipeline;
    private final PipelineOutputContainer outputContainer;
    private final MetricRegistry progressMetrics = new MetricRegistry();

    public PipelineJobContext(RealizedPipeline realizedPipeline, PipelineOutputContainer outputContainer) {
        this.realizedPipeline = realizedPipeline;
        this.outputContainer = outputContainer;
    }

    public ExecutionContext getExecutionContext() {
        return realizedPipeline.getContext();
    }
}
