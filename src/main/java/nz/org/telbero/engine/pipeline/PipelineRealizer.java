package nz.org.telbero.engine.pipeline;

import java.util.Map;

import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.PipelineDeclaration;

/**
 * Given a PipelineDeclaration and TelberoAPI (so it can find StepRealizers), 
 * will create a runnable Pipeline.
 */
public interface PipelineRealizer {

    /**
     * Create a runnable Pipeline from a PipelineDeclaration.
     * Each pipeline data processing step defined in the declaration will have
     * a RealizedStepImpl created that will have a realized StepImpl,
     * a resolved list of parameters and resolved StepRef dependencies.
     */
    public RealizedPipeline realize(ExecutionContext context, PipelineDeclaration pipeline);

    /**
     * Variant that starts from an already realized pipeline instead of an ExecutionContext, with
     * newPipeline realized against those steps.
     */
    public default RealizedPipeline realize(RealizedPipeline existingRealizedSteps, PipelineDeclaration newPipeline) {
        return realize(existingRealizedSteps, newPipeline, Map.of());
    }

    /**
     * Realizes the pipeline from scratch, with the given expressions for its parameters ({@code $name}).
     */
    public RealizedPipeline realize(PipelineDeclaration pipeline, Map<String, Expression> parameters);

    /**
     * Realizes the new pipeline on top of the steps already realized, which its steps may refer to by name, with the
     * given expressions for its parameters ({@code $name}).
     */
    public RealizedPipeline realize(RealizedPipeline existingRealizedSteps, PipelineDeclaration newPipeline,
            Map<String, Expression> parameters);
}
