package nz.org.telbero.defaults.interp;

import lombok.EqualsAndHashCode;

import nz.org.telbero.engine.types.Types;

/**
 * A curve of one dimension through points of its own (a {@link NonStackableLinearContinuousState}), linearly
 * interpolated between them (see {@link LinearContinuousExpressions#interpolate}).  Its curves need not share their
 * x values, so they do not stack.
 */
@EqualsAndHashCode(callSuper = true)
public final class NonStackableLinearContinuousFunctionType extends ContinuousFunctionType {

    /**
     * Has no interpolation expressions: only its class and dimensionality carry meaning.
     */
    public static final NonStackableLinearContinuousFunctionType ANY = new NonStackableLinearContinuousFunctionType(null, false);

    @EqualsAndHashCode.Exclude
    private final LinearContinuousExpressions expressions;
    private final boolean logScale;

    NonStackableLinearContinuousFunctionType(LinearContinuousExpressions expressions, boolean logScale) {
        super(ONE_DIMENSIONAL, null, expressions == null ? Types.ANYTHING : expressions.getSolveForYType());
        this.expressions = expressions;
        this.logScale = logScale;
    }

    @Override
    public Object applyTo(Object function, double... dimensionValues) {
        NonStackableLinearContinuousState state = (NonStackableLinearContinuousState) function;
        return expressions.interpolate(state.xValues, key -> state.yValues[key], dimensionValues[0], logScale);
    }

    @Override
    public String toString() {
        return String.format("LinearContinuousCurve(returnType=%s)", returnType);
    }
}
