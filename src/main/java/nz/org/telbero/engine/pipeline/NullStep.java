package nz.org.telbero.engine.pipeline;

import com.google.common.collect.Range;

import java.util.List;

import nz.org.telbero.engine.bind.ParameterSet;

/**
 * The step of realized steps that were made in code rather than from a step of the language, such as stand-in
 * inputs.  It takes no parameters and realizes to a step of its input as it is.
 */
public final class NullStep implements Step {

    public static final NullStep INSTANCE = new NullStep();

    private NullStep() {
    }

    @Override
    public String getId() {
        return "null";
    }

    @Override
    public ParameterSet getParameterSet() {
        return new ParameterSet(List.of());
    }

    @Override
    public Range<Integer> getInputArity() {
        return Range.atLeast(0);
    }

    @Override
    public List<String> getNamedInputs() {
        return List.of();
    }

    @Override
    public RealizedPipeline realize(RealizationInput input) {
        return input.getRealizedPipeline().add(input.newPrototypeStep());
    }
}
