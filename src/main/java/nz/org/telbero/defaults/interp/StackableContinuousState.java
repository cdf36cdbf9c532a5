package nz.org.telbero.defaults.interp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.ScopedLambdaExpression;

/**
 * A curve of a {@link StackableContinuousFunctionType}: the lambda it was made with, and its values at the points of
 * its type's grid, by their index, as far as they have been computed.  Under the type's compress option only the
 * values computed are kept, in place of a slot for each point.  A sum of curves has values and no lambda.
 */
class StackableContinuousState extends ContinuousState {

    protected final ScopedLambdaExpression lambda;
    private final Object[] values;
    private final Map<Integer, Object> computed;

    StackableContinuousState(ScopedLambdaExpression lambda, StackableContinuousFunctionType<?> type) {
        this.lambda = lambda;
        this.values = type.isCompress() ? null : new Object[type.getSize()];
        this.computed = type.isCompress() ? new ConcurrentHashMap<>() : null;
    }

    /**
     * The lambda's value at x, its one argument.
     */
    Object evaluate(RealizedExpression realized, double x) {
        return lambda.call(realized, x);
    }

    /**
     * The value at the point, or null when it has not been computed.
     */
    Object get(int key) {
        return values != null ? values[key] : computed.get(key);
    }

    void set(int key, Object value) {
        if (values != null) {
            values[key] = value;
        } else if (value != null) {
            computed.put(key, value);
        }
    }
}
