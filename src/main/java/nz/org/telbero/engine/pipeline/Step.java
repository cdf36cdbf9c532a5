package nz.org.telbero.engine.pipeline;

import com.google.common.collect.Range;

import java.util.List;

import nz.org.telbero.engine.Identified;
import nz.org.telbero.engine.bind.ParameterSet;

/**
 * A kind of step of the pipeline language, such as {@code select}, found by its id.  A step declares the parameters
 * its call takes, how many inputs it takes, and any inputs it names (given as {@code step.name}); it realizes each
 * of its uses into the pipeline.
 */
public interface Step extends Identified {

    /**
     * The parameters that the arguments of the step's call are bound to.
     */
    ParameterSet getParameterSet();

    /**
     * How many steps may be chained into this one.
     */
    Range<Integer> getInputArity();

    /**
     * The names of the inputs that a step may be chained into by name, {@code step.name}, besides its plain input.
     */
    List<String> getNamedInputs();

    /**
     * The pipeline of the input with this use of the step added, failed or not.
     */
    RealizedPipeline realize(RealizationInput input);
}
