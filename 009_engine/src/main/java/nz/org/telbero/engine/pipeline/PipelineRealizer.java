package nz.org.telbero.engine.pipeline;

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
    public RealizedPipeline realize(RealizedPipeline existingRealizedSteps, PipelineDeclaration newPipeline);
}
