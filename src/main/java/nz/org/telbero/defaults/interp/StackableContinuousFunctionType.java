package nz.org.telbero.defaults.interp;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.ScopedLambdaExpression;
import nz.org.telbero.engine.types.Type;

/**
 * A continuous curve over the points of a fixed grid: its value at each point is the value there of the lambda that
 * the curve was made with, computed when first needed and kept in the curve's state, and between the points it is
 * interpolated.  The curves of one type share the grid, so they stack (see {@link #stack}).
 */
@EqualsAndHashCode(callSuper = true)
public abstract class StackableContinuousFunctionType<S extends StackableContinuousState> extends ContinuousFunctionType {

    @Getter(AccessLevel.PACKAGE)
    private final boolean compress;

    StackableContinuousFunctionType(int dimensions, RealizedExpression valueExpression, Type returnType,
            boolean compress) {
        super(dimensions, valueExpression, returnType);
        this.compress = compress;
    }

    /**
     * A curve of this type whose values are the lambda's.
     */
    abstract S newFunction(ScopedLambdaExpression lambda);

    /**
     * The number of points of the grid.
     */
    public abstract int getSize();

    /**
     * The curve's value at the point of the grid with the index, computed if it has not been.
     */
    abstract Object getOrComputeValue(S state, int key);

    Object getValue(S state, int key) {
        return state.get(key);
    }

    void setValue(S state, int key, Object value) {
        state.set(key, value);
    }

    /**
     * The sum of curves of this type with the curve added: at each point the add expression, with the two values as
     * its input's members in order, gives the sum's value.  A null sum is a new one holding the curve's values.
     */
    S stack(S sum, S curve, RealizedExpression add) {
        S result = sum == null ? newFunction(null) : sum;
        for (int key = 0; key < getSize(); key++) {
            Object value = getOrComputeValue(curve, key);
            setValue(result, key, sum == null ? value : add.evaluateValues(getValue(sum, key), value));
        }
        return result;
    }
}
