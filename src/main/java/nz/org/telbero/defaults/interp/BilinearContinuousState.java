package nz.org.telbero.defaults.interp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.ScopedLambdaExpression;
import nz.org.telbero.engine.types.Struct;

/**
 * Per-function cache of computed values, plus the zero-loss points used by the bilinear type.
 */
final class BilinearContinuousState extends StackableContinuousState {

    // The points for which this state contains a zero value. Under a loss that does not fall as
    // x or y rise, every point at or below one of them on both axes has a zero value too, so
    // interpolation can return early with it there.
    private final List<BilinearContinuousFunctionType.XY> zeroLossPoints = new CopyOnWriteArrayList<>();
    
    
    BilinearContinuousState(ScopedLambdaExpression lambda, StackableContinuousFunctionType<?> type) {
        super(lambda, type);
    }
    
    
    public Object evaluate(RealizedExpression realized, double x, double y) {
        // Binds x and then y as the lambda's two arguments.
        Tuple scope = lambda.buildCallingScope((Struct) realized.getInputType(), new Object[] {x, y});
        return realized.evaluate(scope);
    }
    
    
    public boolean useZeroLoss(BilinearContinuousFunctionType.XY given) {
        return zeroLossPoints.stream().anyMatch(point -> given.x <= point.x && given.y <= point.y);
    }
    
    
    public void addZeroLoss(BilinearContinuousFunctionType.XY given) {
        zeroLossPoints.add(given);
    }
    
}
