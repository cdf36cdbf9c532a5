package nz.org.telbero.defaults.interp;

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
        Tuple inputType = Tuple.ofValues(solveForYExpressionInputType, 
                new Object[] {slope, xValue, yIntercept});
        return solveForYExpression.evaluate(inputType);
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
}
