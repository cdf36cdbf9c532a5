package nz.org.telbero.defaults.interp;

import java.util.List;
import java.util.Optional;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.rl.RealizableFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.ScopedLambdaExpression;
import nz.org.telbero.engine.types.CoercionException;
import nz.org.telbero.engine.types.LambdaType;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.ScopedLambdaType;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.util.FunctionCallOptions;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code create_continuous(x-values, x -> ...)}: a curve over the points of the x values, whose value at each is the
 * lambda's, computed when first needed, linearly interpolated between them; {@code create_continuous(x-values,
 * y-values, (x, y) -> ...)}: the same over the grid of both, interpolated bilinearly.  The values are constant lists
 * of numbers in ascending order, and before or beyond them a curve keeps the value of the first or last point.  A
 * last argument gives options (see {@link BilinearContinuousFunctionType.Options}); a curve of one dimension takes
 * applyLogToX and compress.  Curves of one call stack (see {@code stack_continuous}).
 */
public class CreateContinuousFunction implements RealizableFunction {

    private static final ArgumentList ONE_DIMENSIONAL = ArgumentList.fromArray(
            new FunctionArgument("x-values", RSList.create(Types.FLOATING)),
            new FunctionArgument("function", new LambdaType("x")),
            FunctionCallOptions.options(BilinearContinuousFunctionType.Options.class));

    private static final ArgumentList TWO_DIMENSIONAL = ArgumentList.fromArray(
            new FunctionArgument("x-values", RSList.create(Types.FLOATING)),
            new FunctionArgument("y-values", RSList.create(Types.FLOATING)),
            new FunctionArgument("function", new LambdaType("x", "y")),
            FunctionCallOptions.options(BilinearContinuousFunctionType.Options.class));

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        boolean oneDimensional = givenTypes.size() > 1 && givenTypes.get(1) instanceof ScopedLambdaType;
        ArgumentList arguments = oneDimensional ? ONE_DIMENSIONAL : TWO_DIMENSIONAL;
        if (!arguments.getArity().contains(givenTypes.size())) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(arguments.getArity(), givenTypes.size()));
        }
        int lambdaIndex = arguments.get("function").getIndex();
        return ProblemException.catching(() -> {
            BilinearContinuousFunctionType.Options options = FunctionCallOptions.bindOptionsOrThrow(
                    BilinearContinuousFunctionType.Options.class, context, arguments, functionCall);
            double[] xValues = grid(context, arguments, functionCall, "x-values");
            FunctionCall.Argument lambda = arguments.getRequiredArgument(functionCall, "function").getOrThrow();
            StackableContinuousFunctionType<?> type;
            if (oneDimensional) {
                LinearContinuousFunctionBuilder builder = new LinearContinuousFunctionBuilder(context);
                builder.logScale = options.applyLogToX;
                builder.yExpression = ScopedLambdaExpression.realizeBody(context, "function", lambda.getExpression(),
                        givenTypes.get(lambdaIndex), Types.FLOATING);
                type = builder.buildStackable(xValues, options.compress).getOrThrow();
            } else {
                double[] yValues = grid(context, arguments, functionCall, "y-values");
                RealizedExpression body = ScopedLambdaExpression.realizeBody(context, "function",
                        lambda.getExpression(), givenTypes.get(lambdaIndex), Types.FLOATING, Types.FLOATING);
                Optional<BilinearContinuousFunctionType.ZeroLoss> zeroLoss = options.zeroLoss.isPresent()
                        ? Optional.of(new BilinearContinuousFunctionType.ZeroLoss(
                                valueOf(body.getResultType(), options.zeroLoss.get())))
                        : Optional.empty();
                type = new BilinearContinuousFunctionType.Builder(context).build(builder -> {
                    builder.valueExpression = body;
                    builder.xValues = xValues;
                    builder.yValues = yValues;
                    builder.zeroLoss = zeroLoss;
                    builder.options = options;
                }).getOrThrow();
            }
            return TelberoFunction.create(this, givenTypes, type,
                    args -> type.newFunction((ScopedLambdaExpression) args.get(lambdaIndex)));
        });
    }

    /**
     * The grid that the call gives for the argument: a constant list of numbers in ascending order.
     */
    private static double[] grid(RealizationContext context, ArgumentList arguments, FunctionCall functionCall,
            String name) throws ProblemException {
        RealizedExpression realized = context.getExpressionRealizer()
                .realizeConstant(arguments.getRequiredArgument(functionCall, name).getOrThrow().getExpression())
                .getOrThrow();
        Type type = realized.getResultType();
        if (!(type instanceof RSList) || !((RSList) type).getMemberType().isNumeric()) {
            throw new ProblemException(TypeProblems.get().mismatch(name, "a list of numbers", type));
        }
        List<?> values = (List<?>) realized.evaluateConstant();
        double[] grid = values.stream().mapToDouble(value -> ((Number) value).doubleValue()).toArray();
        for (int i = 1; i < grid.length; i++) {
            if (!(grid[i] > grid[i - 1])) {
                throw new ProblemException(TypeProblems.get().mismatch(name, "in ascending order", values));
            }
        }
        return grid;
    }

    /**
     * The value as one of the type, such as the zero-loss value 0 as 0.0 for a lambda of floating values.
     */
    private static Object valueOf(Type type, Object value) throws ProblemException {
        try {
            return Nullable.strip(type).coerce(value);
        } catch (CoercionException e) {
            throw new ProblemException(TypeProblems.get().mismatch("zeroLoss", type, value));
        }
    }

    @Override
    public String toString() {
        return "create_continuous";
    }
}
