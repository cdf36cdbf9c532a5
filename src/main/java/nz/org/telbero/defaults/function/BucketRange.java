/*
 * Realizes bucket_range on top of BucketFunction. It checks that value is numeric and reads
 * boundaries as a constant, non-decreasing list of decimals. It names one boolean bucket per range
 * and passes BucketFunction a pick that marks exactly one bucket true for each non-null value. The
 * select argument is realized and aggregated per bucket by BucketFunction.
 */
package nz.org.telbero.defaults.function;

import com.google.common.collect.Range;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.agg.AggregationFunction;
import nz.org.telbero.engine.rl.agg.RealizedAggregateExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code bucket_range(value: loss, boundaries: [100, 200], select: count(loss))}: {@link BucketFunction}'s buckets
 * by the ranges of a number that ascending boundaries make, each from one boundary up to (not including) the next:
 * {@code range_100} below the first, {@code range_100_200} and {@code range_200+} from the last up.  A null value goes
 * into no bucket.
 */
public class BucketRange implements AggregationFunction {

    private static final ArgumentList ARGUMENTS = ArgumentList.fromArray(
            new FunctionArgument("value", Types.FLOATING), new FunctionArgument("boundaries", RSList.create(Types.FLOATING)),
            new FunctionArgument("select", Types.ANYTHING));

    /**
     * Does the aggregation over the buckets this class defines.
     */
    private final BucketFunction bucketFunction;

    public BucketRange(BucketFunction bucketFunction) {
        this.bucketFunction = bucketFunction;
    }

    @Override
    public ResultOrProblems<RealizedAggregateExpression> realize(RealizationContext context, Type inputType,
            FunctionCall functionCall) {
        return ProblemException.catching(() -> {
            List<Expression> arguments = BucketFunction.arguments(ARGUMENTS, functionCall);
            Expression valueExpression = arguments.get(0);
            RealizedExpression value = context.getExpressionRealizer().realize(inputType, valueExpression).getOrThrow();
            // Nullable numbers are accepted; a null value is handled in pick.
            if (!Nullable.strip(value.getResultType()).isNumeric()) {
                throw new ProblemException(TypeProblems.get().mismatch(valueExpression.toSource(), "a number",
                        value.getResultType()));
            }
            List<BigDecimal> boundaries = boundaries(context, arguments.get(1));
            Struct.StructBuilder buckets = Struct.builder();
            // n boundaries make n + 1 buckets, named from BigDecimal text. For example, [100, 200]
            // gives range_100, range_100_200 and range_200+.
            for (int i = 0; i <= boundaries.size(); i++) {
                buckets.add(i == 0 ? "range_" + boundaries.get(0) : i == boundaries.size() ? "range_" + boundaries.get(i - 1)
                        + "+" : "range_" + boundaries.get(i - 1) + "_" + boundaries.get(i), Types.BOOLEAN);
            }
            // A failure to build the struct becomes the call's problem.
            Struct bucketsType = buckets.buildOr().getOrThrow();
            return bucketFunction.realize(context, inputType, functionCall, bucketsType, row -> {
                // Entries left null count as not in the bucket in BucketAccumulator, so a null
                // value falls into no bucket.
                Object[] picked = new Object[boundaries.size() + 1];
                Object number = value.evaluate(row);
                if (number != null) {
                    // Coerced to a decimal so it compares exactly against the decimal boundaries.
                    BigDecimal decimal = (BigDecimal) Types.DECIMAL.coerce(number);
                    int bucket = 0;
                    // Counts the boundaries that are at or below the value. With [100, 200], the
                    // value 150 passes 100 and stops at 200, giving bucket 1, range_100_200. The
                    // value 200 gives bucket 2, range_200+, so a boundary belongs to the range
                    // above it.
                    while (bucket < boundaries.size() && decimal.compareTo(boundaries.get(bucket)) >= 0) {
                        bucket++;
                    }
                    picked[bucket] = true;
                }
                return Tuple.ofValues(bucketsType, picked);
            }, arguments.get(2)).getOrThrow();
        });
    }

    /**
     * The boundaries, a constant list of numbers in ascending order.
     */
    private List<BigDecimal> boundaries(RealizationContext context, Expression expression) throws ProblemException {
        // Boundaries must be a constant; they are evaluated once, at realization.
        RealizedExpression realized = context.getExpressionRealizer().realizeConstant(expression).getOrThrow();
        // A result that is not a list falls back to TEXT so the numeric check below fails.
        Type elementType = realized.getResultType().find(RSList.class).map(RSList::getMemberType).orElse(Types.TEXT);
        List<?> values = (List<?>) realized.evaluateConstant();
        // An empty list is rejected because the bucket names need boundaries.get(0).
        if (!elementType.isNumeric() || values.isEmpty()) {
            throw new ProblemException(TypeProblems.get().mismatch(expression.toSource(), "a list of numbers",
                    realized.getResultType()));
        }
        List<BigDecimal> boundaries = new ArrayList<>();
        for (Object boundary : values) {
            BigDecimal decimal = (BigDecimal) Types.DECIMAL.coerce(boundary);
            // Equal neighbours are allowed; only a decrease fails, reported as a value below the
            // previous boundary.
            if (!boundaries.isEmpty() && decimal.compareTo(boundaries.get(boundaries.size() - 1)) < 0) {
                throw new ProblemException(GeneralProblems.get().valueOutOfRange("boundaries", decimal,
                        Range.atLeast(boundaries.get(boundaries.size() - 1))));
            }
            boundaries.add(decimal);
        }
        return boundaries;
    }
}
