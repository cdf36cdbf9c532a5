package nz.org.telbero.engine.pipeline;

import java.util.List;
import java.util.Map;

import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.rl.ast.StepDefinition;

/**
 * A holder for all the context and details needed to realise a Step.
 *
 * Note: in many respects this is equivalent to a RealizedStep, as it contains
 * most of the information contained by that. But this exists so that when defining
 * the API we don't also need to deal with adding the Result and Produces 
 * elements to that API (since RealizedStep is sufficiently incompletely created
 * during realisation to allow for "self references").
 */
public interface RealizationInput {

    /**
     * All the context available during Execution to access utilities or services,
     * in addition to the context needed to realize a step (see BindingContext).
     */
    default ExecutionContext getExecutionContext() {
        // The default derives the context from the containing pipeline. An implementation that
        // overrides only getRealizedPipeline still gets a context.
        return getRealizedPipeline().getContext();
    }

    /**
     * The definition of the step that is "procedural" in nature
     * (e.g. it is encoded as a call to a function, rather than having an enumerated list
     * of details, such as a Feature implemented as a List). 
     * 
     * It is important that an implementation of this is able to keep a reference to the
     * original source AST of the step, so realization may properly interpret the inputs
     * and parameter list for a step (for example, calls to functions do not know how they are
     * going to be used/applied until this point). 
     * 
     */
    StepDefinition getStepDefinition();

    /**
     * The name of the step being created
     */
    String getName();

    /**
     * The dependencies of the step being created
     */
    List<RealizedStep> getDependencies();

    /**
     * The dependencies chained into the named inputs of the step being created, by input name
     */
    Map<String, RealizedStep> getNamedDependencies();

    /**
     * The parameters to that step, bound to their values - may be OPTIONAL
     * or REPEATED, or not.
     */
    Map<String, List<?>> getParameters();

    /**
     * The pipeline that contains the step being realised
     */
    RealizedPipeline getRealizedPipeline();

    /**
     * Both this and getRealizationContext chain from getExecutionContext. They therefore follow
     * whatever pipeline getRealizedPipeline returns.
     */
    default BindingContext getBindingContext() {
        return getExecutionContext().getBindingContext();
    }

    default RealizationContext getRealizationContext() {
        return getBindingContext().getRealizationContext();
    }

    /**
     * Build a clean instance of a RealizedStep from this input.
     */
    default RealizedStep newPrototypeStep() {
        // Delegates to RealizedStep.fromInput, which receives this whole input.
        return RealizedStep.fromInput(this);
    }
}
