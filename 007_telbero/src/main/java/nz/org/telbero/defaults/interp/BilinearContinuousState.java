package nz.org.telbero.defaults.interp;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BinaryOperator;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.ScopedLambdaExpression;
import nz.org.telbero.engine.types.Struct;

/**
 * Per-function cache of computed values, plus the zero-loss bounds used by the bilinear type.
 */
final class BilinearContinuousState extends StackableContinuousState {

    // The maximum values for x and y for which this state contains a zero value.
    // Used to optimise runtime when interpolation encounters entries in the state
    // where it can return early with a zero value.
    private final AtomicReference<Double> zeroLossX = new AtomicReference<>(Double.NEGATIVE_INFINITY);
    /**
     * Starting at negative infinity means useZeroLoss is false until the first zero-loss point is
     * recorded. AtomicReference lets concurrent evaluations widen the bounds.
     */
    private final AtomicReference<Double> zeroLossY = new AtomicReference<>(Double.NEGATIVE_INFINITY);

    /**
     * Keeps the numerically larger of two values.
     */
    private final BinaryOperator<Double> maxValueAccumulator = BinaryOperator.maxBy(Comparator.comparingDouble(x -> x));
    
    
    BilinearContinuousState(ScopedLambdaExpression lambda, StackableContinuousFunctionType<?> type) {
        super(lambda, type);
    }
    
    
    public Object evaluate(RealizedExpression realized, double x, double y) {
        // Binds x and then y as the lambda's two arguments.
        Tuple scope = lambda.buildCallingScope((Struct) realized.getInputType(), new Object[] {x, y});
        return realized.evaluate(scope);
    }
    
    
    public boolean useZeroLoss(BilinearContinuousFunctionType.XY given) {
        return given.x <= zeroLossX.get() && given.y <= zeroLossY.get();
    }
    
    
    /**
     * Each bound only ever grows.
     */
    public void addZeroLoss(BilinearContinuousFunctionType.XY given) {
        zeroLossX.accumulateAndGet(given.x, maxValueAccumulator);
        zeroLossY.accumulateAndGet(given.y, maxValueAccumulator);               
    }
    
}
