package nz.org.telbero.defaults.interp;

import java.util.Optional;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Builds the types of linearly interpolated curves, realizing their {@link LinearContinuousExpressions} for the
 * types of x and y.  Problems realizing them come back as problems.
 */
@RequiredArgsConstructor
public class LinearContinuousFunctionBuilder {

    public final RealizationContext context;
    /**
     * Whether curves are interpolated on the logarithm of x.
     */
    public boolean logScale = false;
    /**
     * The type of the y values; when absent, that of the y expression.
     */
    public Optional<Type> yExpressionType = Optional.empty();
    /**
     * The lambda's body that gives y at each x, for a curve made from a lambda.
     */
    public RealizedExpression yExpression;
    public Type xType = Types.FLOATING;

    public ResultOrProblems<NonStackableLinearContinuousFunctionType> buildNonStackable(
            Consumer<LinearContinuousFunctionBuilder> setupVisitor) {
        setupVisitor.accept(this);
        return ProblemException.catching(() -> new NonStackableLinearContinuousFunctionType(buildExpressions(), logScale));
    }

    /**
     * The type of curves over the grid of x values whose values there are the y expression's.
     */
    ResultOrProblems<StackableLinearContinuousFunctionType> buildStackable(double[] xValues, boolean compress) {
        return ProblemException.catching(() -> new StackableLinearContinuousFunctionType(yExpression,
                buildExpressions(), xValues, logScale, compress));
    }

    private LinearContinuousExpressions buildExpressions() throws ProblemException {
        Type yType = yExpressionType.orElseGet(() -> yExpression.getResultType());
        Struct slopeInput = Struct.of("x0", xType, "x1", xType, "y0", yType, "y1", yType);
        RealizedExpression slope = realize(slopeInput, "(y1 - y0) / (x1 - x0)");
        Struct yInterceptInput = Struct.of("y1", yType, "slope", slope.getResultType(), "x1", xType);
        RealizedExpression yIntercept = realize(yInterceptInput, "y1 - slope * x1");
        Struct solveForYInput = Struct.of("slope", slope.getResultType(), "x", xType,
                "intercept", yIntercept.getResultType());
        RealizedExpression solveForY = realize(solveForYInput, "slope * x + intercept");
        return new LinearContinuousExpressions(yExpression, slopeInput, slope, yInterceptInput, yIntercept,
                solveForYInput, solveForY);
    }

    private RealizedExpression realize(Struct inputType, String expression) throws ProblemException {
        return context.getExpressionRealizer().realize(inputType, expression).getOrThrow();
    }
}
