/*
 * Backs one-dimensional curves over a fixed grid of x values. The type holds the grid and the
 * interpolation expressions; each curve's state holds its lambda and the y values computed so far.
 * applyTo interpolates at the given x, fetching the y value at each needed grid index through
 * getOrComputeValue, which evaluates the lambda on demand and stores the result in the state.
 * newFunction and getSize let the base class stack curves that share this grid.
 */
package nz.org.telbero.defaults.interp;

import com.google.common.primitives.Doubles;

import lombok.EqualsAndHashCode;

import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.ScopedLambdaExpression;

/**
 * A curve of one dimension over a grid of x values, whose values there are the lambda's, linearly interpolated
 * between them (see {@link LinearContinuousExpressions#interpolate}).
 */
@EqualsAndHashCode(callSuper = true)
final class StackableLinearContinuousFunctionType extends StackableContinuousFunctionType<StackableContinuousState> {

    @EqualsAndHashCode.Exclude
    private final LinearContinuousExpressions expressions;
    private final double[] xValues; // Required to be sorted.
    private final boolean logScale;

    StackableLinearContinuousFunctionType(RealizedExpression valueExpression, LinearContinuousExpressions expressions,
            double[] xValues, boolean logScale, boolean compress) {
        // The return type comes from the interpolation's solve-for-y expression, not directly from
        // the lambda's value type.
        super(ONE_DIMENSIONAL, valueExpression, expressions.getSolveForYType(), compress);
        this.expressions = expressions;
        this.xValues = xValues;
        this.logScale = logScale;
    }

    @Override
    public Object applyTo(Object function, double... dimensionValues) {
        StackableContinuousState state = (StackableContinuousState) function;
        return expressions.interpolate(xValues, key -> getOrComputeValue(state, key), dimensionValues[0], logScale);
    }

    @Override
    StackableContinuousState newFunction(ScopedLambdaExpression lambda) {
        return new StackableContinuousState(lambda, this);
    }

    @Override
    public int getSize() {
        return xValues.length;
    }

    @Override
    Object getOrComputeValue(StackableContinuousState state, int key) {
        Object value = getValue(state, key);
        // Null is taken to mean not yet computed, so a lambda that returns null at a point is
        // evaluated again on every lookup there.
        if (value == null) {
            // valueExpression is the realized lambda body; the state supplies its lambda and calls
            // it with this grid point's x.
            value = state.evaluate(valueExpression, xValues[key]);
            setValue(state, key, value);
        }
        return value;
    }

    @Override
    public String toString() {
        return String.format("LinearContinuousCurve(xvalues=%s, returnType=%s)", Doubles.asList(xValues), returnType);
    }
}
