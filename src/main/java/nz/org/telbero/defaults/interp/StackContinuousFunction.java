/*
 * Sums the curves of a group's rows into one curve. realize checks that there is exactly one
 * argument, realizes it against the row type, requires a stackable curve type, and realizes an lhs
 * + rhs expression over that type's value type. Each group gets a fresh StackAccumulator, which
 * evaluates the curve for each row and folds it into its running sum through the type's stack.
 * Partial accumulators merge through combine. The result type is the curve type made nullable,
 * since an accumulator that saw no non-null curve yields null.
 */
package nz.org.telbero.defaults.interp;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.agg.Accumulator;
import nz.org.telbero.engine.rl.agg.AggregationFunction;
import nz.org.telbero.engine.rl.agg.RealizedAggregateExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code stack_continuous(curve)}: the sum of the curves of the rows aggregated, which share their grid, such as the
 * curves of one {@code create_continuous} call: a curve of their type whose value at each point of the grid is the
 * sum of theirs.  Null curves are left out; a group of none gives null.
 */
public class StackContinuousFunction implements AggregationFunction {

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ResultOrProblems<RealizedAggregateExpression> realize(RealizationContext context, Type inputType,
            FunctionCall functionCall) {
        // Only the count is checked here; the argument's type is checked after it has been
        // realized.
        if (functionCall.getArguments().size() != 1) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(1, functionCall.getArguments().size()));
        }
        // A ProblemException thrown by getOrThrow or orElseThrow inside the block becomes a failed
        // result rather than escaping.
        return ProblemException.catching(() -> {
            RealizedExpression curve = context.getExpressionRealizer()
                    .realize(inputType, functionCall.getArguments().get(0).getExpression()).getOrThrow();
            StackableContinuousFunctionType type = curve.getResultType()
                    .findAllowNull(StackableContinuousFunctionType.class)
                    .orElseThrow(() -> new ProblemException(TypeProblems.get().mismatch("curve",
                            "a curve over a grid, from create_continuous", curve.getResultType())));
            // The adder is realized for the type of the curve's values, not for the curve, because
            // stack adds point by point.
            Type valueType = type.getValueExpression().getResultType();
            RealizedExpression add = context.getExpressionRealizer()
                    .realize(Struct.of("lhs", valueType, "rhs", valueType), "lhs + rhs").getOrThrow();
            // The supplier makes a new accumulator for each group, so groups do not share a
            // running sum.
            return RealizedAggregateExpression.create(inputType, Nullable.of(type), functionCall,
                    () -> new StackAccumulator(curve, type, add));
        });
    }

    @Override
    public String toString() {
        return "stack_continuous";
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static class StackAccumulator implements Accumulator {

        private final RealizedExpression curve;
        private final StackableContinuousFunctionType type;
        private final RealizedExpression add;
        // Null until the first non-null curve arrives; stack then makes a new curve holding that
        // curve's values, and later curves are added into the same object.
        private StackableContinuousState sum;

        StackAccumulator(RealizedExpression curve, StackableContinuousFunctionType type, RealizedExpression add) {
            this.curve = curve;
            this.type = type;
            this.add = add;
        }

        @Override
        public void accumulate(Object input) {
            // The row's curve, which may be null; null curves are skipped and leave the sum
            // unchanged.
            Object value = curve.evaluate(input);
            if (value != null) {
                // stack reads the row's curve at every grid point, so any value that curve has not
                // yet computed is computed now through its lambda.
                sum = type.stack(sum, (StackableContinuousState) value, add);
            }
        }

        @Override
        public Accumulator combine(Accumulator other) {
            // The other accumulator is cast to a StackAccumulator. Its sum is added into this one,
            // and this accumulator is returned as the merged result.
            StackableContinuousState otherSum = ((StackAccumulator) other).sum;
            if (otherSum != null) {
                sum = type.stack(sum, otherSum, add);
            }
            return this;
        }

        @Override
        public Object process() {
            return sum;
        }

        @Override
        public boolean isEmpty() {
            // Stays true until a non-null curve has been accumulated or combined in.
            return sum == null;
        }
    }
}
