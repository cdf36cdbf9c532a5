/*
 * Evaluates a two-dimensional function tabulated on a grid of known x and y values, using bilinear
 * interpolation. applyTo brackets the query with surrounding and fetches up to four corner values
 * through computeIfNecessary and getOrComputeValue. It then blends those values along x with
 * xInterpExpr and along y with yInterpExpr. Corner values are cached in the per-function
 * BilinearContinuousState under an index from xyToIndex, and a result equal to the zero-loss value
 * is recorded there so that dominated points can skip evaluation. Builder realizes both blend
 * expressions and then constructs the type.
 */
package nz.org.telbero.defaults.interp;

import com.google.common.primitives.Doubles;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.ScopedLambdaExpression;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.TypeVisitor;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.ast.Expression;

/**
 * Type safe representation of a bilinear, continuous function.
 */
@EqualsAndHashCode(callSuper = true)
public final class BilinearContinuousFunctionType extends StackableContinuousFunctionType<BilinearContinuousState> {
    
    /**
     * Placeholder with no grid and no expressions; its size is 0 and its returnType is FLOATING.
     */
    public static final BilinearContinuousFunctionType ANY_BILINEAR = new BilinearContinuousFunctionType();
    
    /**
     * The two blend expressions and zeroLoss are left out of equals and hashCode, so equality
     * rests on the grids, the options and the superclass fields.
     */
    @EqualsAndHashCode.Exclude
    private final RealizedExpression xInterpExpr;
    @EqualsAndHashCode.Exclude
    private final RealizedExpression yInterpExpr;    
    
    /**
     * Ascending order is needed because xyToIndex binary-searches these arrays and surrounding
     * scans adjacent pairs.
     */
    private final double[] xValues; // Required to be sorted.
    private final double[] yValues; // Required to be sorted.
    
    @EqualsAndHashCode.Exclude
    private final Optional<ZeroLoss> zeroLoss;
    private final Options options;
    
    
    private BilinearContinuousFunctionType() {
        super(TWO_DIMENSIONAL, null, Types.FLOATING, false);
        xInterpExpr = null;
        yInterpExpr = null;
        xValues = new double[0];
        yValues = new double[0];
        zeroLoss = Optional.empty();
        options = new Options();
    }
    
    
    private BilinearContinuousFunctionType(RealizedExpression valueExpression, RealizedExpression xInterpExpr, 
            RealizedExpression yInterpExpr, double[] xValues, double[] yValues, Optional<ZeroLoss> zeroLoss, Options options) {
        // The function's return type is whatever the y blend produces, and compression comes from
        // the options.
        super(TWO_DIMENSIONAL, valueExpression, yInterpExpr.getResultType(), options.compress);
        this.xInterpExpr = xInterpExpr;
        this.yInterpExpr = yInterpExpr;
        this.xValues = xValues;
        this.yValues = yValues;
        this.zeroLoss = zeroLoss;
        this.options = options;
    }
    
    
    @Override
    public Object applyTo(Object func, double... dimensionValues) {
        BilinearContinuousState state = (BilinearContinuousState) func;
        double x = dimensionValues[0];
        double y = dimensionValues[1];
        
        // For x values 0 and 10 and x = 2.5 this gives (0, 10); on a grid point, or beyond either
        // end, both ends are the same value.
        Pair<Double, Double> x1x2 = surrounding(x, xValues);
        double x1 = x1x2.getLeft();
        double x2 = x1x2.getRight();
        
        Pair<Double, Double> y1y2 = surrounding(y, yValues);
        double y1 = y1y2.getLeft();
        double y2 = y1y2.getRight();
        
        x = withinRange(x, x1, x2);
        y = withinRange(y, y1, y2);
        
        // Under the log options the weights are taken on ln of the values: for x values 1 and 100
        // and x = 10, both weights are 0.5. Known points must be positive for the weights to be
        // finite, since ln 0 is negative infinity.
        double gx = options.applyLogToX ? Math.log(x) : x;
        double gx1 = options.applyLogToX ? Math.log(x1) : x1;
        double gx2 = options.applyLogToX ? Math.log(x2) : x2;
        
        double gy = options.applyLogToY ? Math.log(y) : y;
        double gy1 = options.applyLogToY ? Math.log(y1) : y1;
        double gy2 = options.applyLogToY ? Math.log(y2) : y2;
        
        Object fxy1;
        Object fxy2;
        
        // x is on a known point or outside the range of known points, so there is
        // nothing to interpolate along x.
        if (x1 == x2) {
            // Use the values at x1 as they are
            fxy1 = xInterpExpr.evaluateValues(1.0, computeIfNecessary(x1, y1, state), 0.0, computeIfNecessary(x1, y1, state));
            // Weights 1.0 and 0.0 run the corner value through the x blend unchanged, so this
            // branch yields the same result type as the interpolating one.
            fxy2 = xInterpExpr.evaluateValues(1.0, computeIfNecessary(x1, y2, state), 0.0, computeIfNecessary(x1, y2, state));
        } else { 
            // Expected case.
            Object x2y2 = computeIfNecessary(x2, y2, state);
            Object x2y1 = computeIfNecessary(x2, y1, state);
            Object x1y2 = computeIfNecessary(x1, y2, state);
            
            // The weights sum to 1: with x1 = 0, x2 = 10 and x = 2.5, they are 0.75 for the x1
            // corner and 0.25 for the x2 corner.
            fxy1 = xInterpExpr.evaluateValues((gx2 - gx) / (gx2 -  gx1), computeIfNecessary(x1, y1, state), (gx - gx1) / (gx2 - gx1), x2y1);
            fxy2 = xInterpExpr.evaluateValues((gx2 - gx) / (gx2 -  gx1), x1y2, (gx - gx1) / (gx2 - gx1), x2y2);
        }
        
        // y is on a known point or outside the range of known points, so there is
        // nothing to interpolate along y.
        if (y1 == y2) {
            // Same pass-through as along x, giving yInterpExpr's result type, which is the
            // declared return type.
            return yInterpExpr.evaluateValues(1.0, fxy1, 0.0, fxy1);
        } else {            
            // Blends the two x results by distance along y; with y1 = 0, y2 = 10 and y = 5, each
            // gets 0.5.
            return yInterpExpr.evaluateValues((gy2 - gy) / (gy2 - gy1), fxy1, (gy - gy1) / (gy2 - gy1), fxy2);
        }
        
    }
    
    
    @Override
    BilinearContinuousState newFunction(ScopedLambdaExpression scope) {
        // Each new function gets its own state object, so cached values and zero-loss points are
        // kept per function.
        return new BilinearContinuousState(scope, this);
    }
    
    
    @Override
    public int getSize() {
        // One cached value per grid point: 3 x values and 2 y values give 6.
        return xValues.length * yValues.length;
    }
    
    
    @Override
    public <T, U> U visit(TypeVisitor<T, U> tv, T data) {
        throw new UnsupportedOperationException();
    }
    
    
    @Override
    public String toString() {
        return String.format("BilinearContinuousCurve(xvalues=%s, yvalues=%s, returnType=%s)", Doubles.asList(xValues), Doubles.asList(yValues), returnType);
    }
   
    
    // Returns the value at the known point (x, y), computing it on demand if necessary.
    private Object computeIfNecessary(double x, double y, BilinearContinuousState state) {
        // xyToIndex throws unless x and y are exact grid values, which holds for the bracket ends
        // returned by surrounding.
        return getOrComputeValue(state, xyToIndex(x, y));
    }
    
    
    /**
     * Returns the zero-loss value without evaluating when the point lies at or below, on both
     * axes, a point that gave the zero-loss value. Zero-loss results at (3, 1) and (1, 3) leave
     * (3, 3) to be evaluated.
     */
    @Override
    Object getOrComputeValue(BilinearContinuousState state, int key) {
        Object existing = getValue(state, key);
        if (existing != null) {
            return existing;
        }
        XY xy = indexToXY(key);
        
        if (zeroLoss.isPresent() && state.useZeroLoss(xy)) {
            Object zeroLossValue = zeroLoss.get().value;
            setValue(state, key, zeroLossValue);
            return zeroLossValue;
        }
        
        // Evaluates the value expression with this grid point's x and y bound into the lambda's
        // calling scope.
        Object value = state.evaluate(valueExpression, xy.x, xy.y);
        
        // The match is by Objects.equals, so only an exactly equal result is recorded as a
        // zero-loss point.
        if (zeroLoss.isPresent() && Objects.equals(zeroLoss.get().value, value)) {
            // Later lookups at points at or below this one on both axes then take the zero-loss
            // value through useZeroLoss.
            state.addZeroLoss(xy);
        }
        
        setValue(state, key, value);
        return value;
    }
    
    
    XY indexToXY(int index) {
        // The index runs row by row with x varying fastest: with 3 x values, index 4 is x index 1
        // and y index 1.
        double x = xValues[index % xValues.length];
        double y =  yValues[index / xValues.length];
        return new XY(x, y);
    }
    
    
    int xyToIndex(double x, double y) {
        int xIdx = Arrays.binarySearch(xValues, x);
        int yIdx = Arrays.binarySearch(yValues, y);
        if (xIdx < 0 || yIdx < 0) {
            throw new RuntimeException("Not a known point");
        }
        // Inverse of indexToXY: y index 1 and x index 1 with 3 x values give 4. Only exact double
        // matches are found.
        return yIdx * xValues.length + xIdx;
    }
    
    
    static Pair<Double, Double> surrounding(double value, double[] values) {
        
        double firstPoint = values[0];
        double lastPoint = values[values.length - 1];
        
        // A lone point answers every query, so there is no interpolation along that axis. An empty
        // array throws on values[0] before this check.
        if (values.length == 1) {
            return Pair.of(firstPoint, firstPoint);
        }
        // Out-of-range values clamp to the nearest end: for 1, 2 and 4, a value of 0 gives (1, 1)
        // and 5 gives (4, 4).
        if (value <= firstPoint) {
            return Pair.of(firstPoint, firstPoint);
        }
        if (value >= lastPoint) {
            return Pair.of(lastPoint, lastPoint);
        }
        
        for (int i = 1; i < values.length; ++i) {
            double v1 = values[i - 1];
            double v2 = values[i];
            // An exact hit returns the point twice, which the caller treats as no interpolation: 2
            // gives (2, 2), while 3 gives (2, 4).
            if (v1 == value || v2 == value) {
                return Pair.of(value, value);
            }
            if (value >= v1 && value <= v2) {
                return Pair.of(v1, v2);
            }
        }
        // Reached for a NaN value, which fails every comparison above.
        throw new IllegalStateException("should never get here");
    }
    
    
    double withinRange(double value, double min, double max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
   
    
    @RequiredArgsConstructor
    @EqualsAndHashCode
    @ToString
    static final class XY {
        /**
         * Grid coordinates of one point, recovered from a cache index.
         */
        final double x;
        final double y;      
    }
    
    
    @RequiredArgsConstructor
    @EqualsAndHashCode
    @ToString
    static class ZeroLoss {
        final Object value;
    }
   
    
    public static class Options {

        /**
         * Bound as parameters; the log flags choose ln-scale weights in applyTo, and compress is
         * passed to the superclass.
         */
        @ParameterField
        public boolean applyLogToX = false;
        @ParameterField
        public boolean applyLogToY = false;
        @ParameterField
        public Optional<Object> zeroLoss = Optional.empty();
        @ParameterField
        public boolean compress = false;
        
    }
    
    
    @RequiredArgsConstructor
    public static class Builder {
        public final RealizationContext context;
        public RealizedExpression valueExpression;
        public double[] xValues;
        public double[] yValues;
        public Optional<ZeroLoss> zeroLoss;
        public Options options;
        
        
        /**
         * The visitor fills the public fields first; valueExpression and options must be set,
         * since both are read here and in the constructor.
         */
        public ResultOrProblems<BilinearContinuousFunctionType> build(Consumer<Builder> setupVisitor) {
            setupVisitor.accept(this);
            return ProblemException.catching(() -> {
                Struct xInterpExprInput = Struct.of("ratio1", Types.FLOATING, "value1", valueExpression.getResultType(), "ratio2", Types.FLOATING, "value2", valueExpression.getResultType());
                // Both blends compute ratio1 * value1 + ratio2 * value2; the y blend takes the x
                // blend's result type as input, so its own result type becomes the function's
                // return type.
                RealizedExpression xInterpExpr = context.getExpressionRealizer().realize(xInterpExprInput, "(ratio1 * value1) + (ratio2 * value2)").getOrThrow();

                Struct yInterpExprInput = Struct.of("ratio1", Types.FLOATING, "value1", xInterpExpr.getResultType(), "ratio2", Types.FLOATING, "value2", xInterpExpr.getResultType());
                RealizedExpression yInterpExpr = context.getExpressionRealizer().realize(yInterpExprInput, "(ratio1 * value1) + (ratio2 * value2)").getOrThrow();

                // An IllegalArgumentException from construction is rethrown as a ProblemException,
                // the same kind that getOrThrow raises.
                try {
                    return new BilinearContinuousFunctionType(valueExpression, xInterpExpr, yInterpExpr, xValues, yValues, zeroLoss, options);
                } catch (IllegalArgumentException ex) {
                    throw new ProblemException(Problems.caught(ex));
                }
            });
        }
        
        
        /**
         * Parses the text first, whereas build passes its strings straight to the realizer.
         */
        public RealizedExpression realize(Struct inputType, String expr) throws ProblemException {
            Expression parsed = ExpressionParser.parseString(expr);
            return context.getExpressionRealizer().realize(inputType, parsed).getOrThrow();
        }
        
    }

}
