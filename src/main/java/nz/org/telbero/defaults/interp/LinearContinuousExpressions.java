package nz.org.telbero.defaults.interp;

import java.util.Arrays;
import java.util.function.IntFunction;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;

/**
 * Bundle of the expressions used for linear interpolation between points.
 */
@RequiredArgsConstructor
class LinearContinuousExpressions {

    @Getter
    private final RealizedExpression yExpression;

    /**
     * Each input struct's member order must match the positional arrays built in the methods
     * below.
     */
    private final Struct slopeInputType;    
    private final RealizedExpression slopeExpression;

    private final Struct yInterceptInputType;
    private final RealizedExpression yInterceptExpression;

    private final Struct solveForYExpressionInputType;    
    private final RealizedExpression solveForYExpression;

    Type getYInterceptType() {
        return yInterceptExpression.getResultType();
    }

    Type getSlopeType() {
        return slopeExpression.getResultType();
    }

    Type getSolveForYType() {
        return solveForYExpression.getResultType();
    }

    /**
     * The input order is slope, x, intercept.
     */
    Object solveForY(Object slope, double xValue, Object yIntercept) {
        Tuple tuple = Tuple.ofValues(solveForYExpressionInputType, 
                new Object[] {slope, xValue, yIntercept});
        return solveForYExpression.evaluate(tuple);
    }

    /**
     * The input order is y1, slope, x1, which is not the parameter order.
     */
    Object computeYIntercept(Object slope, double x1, Object y1) {
        Tuple tuple = Tuple.ofValues(yInterceptInputType, 
                new Object[] {y1, slope, x1});
        return yInterceptExpression.evaluate(tuple);
    }

    /**
     * The input order is x0, x1, y0, y1.
     */
    Object computeSlope(double x0, double x1, Object y0, Object y1) {
        Tuple tuple = Tuple.ofValues(slopeInputType, 
                new Object[] {x0, x1, y0, y1});
        return slopeExpression.evaluate(tuple);
    }

    /**
     * The value at x of the curve through the points of the x values, ascending, and the y value of each by its
     * index: interpolated between the two points around x (on the logarithm of x under log scale, where the x values
     * must be positive), and the value of the point itself on a point, or of the first or last one before or beyond
     * them.  That is taken through the same expressions, along a flat line, so that it is of the same type.
     * Example: with x values 0, 1 and 2 and y values 0, 10 and 30, x = 1.5 gives 20.0, and x = 3 gives 30.0.
     */
    Object interpolate(double[] xValues, IntFunction<Object> yValues, double x, boolean logScale) {
        int last = xValues.length - 1;
        int index = Arrays.binarySearch(xValues, x);
        if (index >= 0 || !(x > xValues[0]) || !(x < xValues[last])) {
            Object y = yValues.apply(index >= 0 ? index : x <= xValues[0] ? 0 : last);
            Object flat = computeSlope(0, 1, y, y);
            return solveForY(flat, 0, computeYIntercept(flat, 0, y));
        }
        int upper = -(index + 1);
        double x0 = logScale ? Math.log(xValues[upper - 1]) : xValues[upper - 1];
        double x1 = logScale ? Math.log(xValues[upper]) : xValues[upper];
        Object y1 = yValues.apply(upper);
        Object slope = computeSlope(x0, x1, yValues.apply(upper - 1), y1);
        return solveForY(slope, logScale ? Math.log(x) : x, computeYIntercept(slope, x1, y1));
    }
}
