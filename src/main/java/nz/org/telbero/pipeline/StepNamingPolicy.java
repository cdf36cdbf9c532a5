package nz.org.telbero.pipeline;

import java.util.function.Function;

import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.rl.ast.StepDefinition;

/**
 * Decides the names of the steps of a pipeline, given or not.
 */
public interface StepNamingPolicy {

    /**
     * A function that gives the name of each step definition of the pipeline.
     */
    Function<StepDefinition, String> getStepNameFunction(PipelineDeclaration decl);
}
