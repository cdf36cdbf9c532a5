/*
 * Runs a single-argument aggregate function once per numeric bucket and returns a struct with one
 * field per bucket. realize first resolves the backing function name, the expression that chooses
 * the bucket and the constant boundary values. It then turns n ascending boundaries into n+1
 * contiguous ranges and builds a matching result struct. The realized function gives each
 * accumulator one backing accumulator per range and routes each tuple to the range containing its
 * bucket value. Results are read back in boundary order. In BUCKETING mode the aggregated value
 * itself picks the bucket; in BUCKETING_BY a separate expression does.
 */
package nz.org.telbero.engine.agg.impl;

import com.google.common.collect.BoundType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.agg.AggregateFunctions;
import nz.org.telbero.engine.agg.RealizedAggregateFunction;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Rangeable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.rl.ast.Expression;

/**
 * Aggregates a value by bucketing it using values in a supplied expression.
 * 
 * For example, bucketing_by(sum, field1, field2, 0,500,1000) 
 */
public class BucketingAggregateFunction implements AggregateFunction {
    
    /**
     * BUCKETING uses the value expression to pick the bucket, while BUCKETING_BY takes a separate
     * bucket-selection argument, which moves every boundary argument one place to the right.
     */
    static enum Mode {BUCKETING, 
                      BUCKETING_BY}
    
    /**
     * Argument positions shared by both modes; the positions of the bucket expression and the
     * first boundary depend on mode and are worked out in realize.
     */
    private static final int BACKING_AGGREGATE_PARAMETER = 0;
    private static final int VALUE_EXPRESSION_PARAMETER = 1;
    
    private final AggregateFunctions aggregateFunctions;
    private final Mode mode;
    private final String alias;
    /**
     * Empty for the prototypes made by the factory methods and set only through clone, which
     * checks the count, so realize can index these positions directly.
     */
    private final List<Expression> arguments;
    private final String id;


    /**
     * Prototype with no arguments; it must be cloned with real arguments before realize is called,
     * because realize indexes into the argument list.
     */
    public static BucketingAggregateFunction bucketing(AggregateFunctions aggregateFunctions) {
        return new BucketingAggregateFunction(Mode.BUCKETING, "bucketing", "bucketing", Collections.emptyList(), aggregateFunctions);
    }

    public static BucketingAggregateFunction bucketingBy(AggregateFunctions aggregateFunctions) {
        return new BucketingAggregateFunction(Mode.BUCKETING_BY, "bucketing_by", "bucketing_by", Collections.emptyList(), aggregateFunctions);
    }

    private BucketingAggregateFunction(Mode mode, 
                                       String id, 
                                       String alias, 
                                       List<Expression> arguments,
                                       AggregateFunctions aggregateFunctions) {
        this.mode = mode;
        this.id = id; 
        this.alias = alias;
        this.arguments = arguments;
        this.aggregateFunctions = aggregateFunctions;
    }

    @Override
    public int getMinArguments() {
        return mode == Mode.BUCKETING 
               ? 3  // backing function, value expression, boundary
               : 4; // backing function, value expression, bucket by expression, boundary
    }
    
    @Override
    public int getMaxArguments() {
        // No upper limit, because every argument after the fixed ones is another boundary.
        return Integer.MAX_VALUE;
    }

    @Override
    public AggregateFunction clone(String newAlias, List<Expression> newArguments) {
        // Only the lower bound is checked; for example, bucketing_by with three arguments fails
        // here because it would have no boundary at all.
        if (newArguments.size() < getMinArguments()) {
            throw new IllegalArgumentException(String.format("At least %d parameters are required", getMinArguments()));
        }
        return new BucketingAggregateFunction(mode, id, newAlias, newArguments, aggregateFunctions);
    }


    @Override
    public ResultOrProblems<RealizedAggregateFunction<?>> realize(Struct inputType, ExpressionRealizer expressionRealizer) {
        Expression backingFunctionExpression = arguments.get(BACKING_AGGREGATE_PARAMETER);
        Expression valueExpression = arguments.get(VALUE_EXPRESSION_PARAMETER);
        // Mode determines which param has the bucket expression
        Expression bucketByExpression = mode == Mode.BUCKETING ? arguments.get(VALUE_EXPRESSION_PARAMETER) : arguments.get(2);
        
        // Each step runs inside a flatMap chain, so the first failing step's problems are returned
        // and later steps are skipped. The order is: backing function, bucket expression, value
        // expression, realized backing aggregate, bucket type check, then boundaries.
        return getBackingFunction(inputType, backingFunctionExpression, expressionRealizer)
                .flatMap(backing -> expressionRealizer.realize(inputType, bucketByExpression)
                    .flatMap(bucketRealizedExpr -> {
                        // Check our bucket by expression type
                        Type bucketType = Nullable.strip(bucketRealizedExpr.getResultType());
                        return expressionRealizer.realize(inputType, valueExpression)
                                    .flatMap(valueType -> backing.realize(inputType, expressionRealizer)
                                                .flatMap(at -> {
                                                    // Rangeable is required because its coerce turns
                                                    // boundaries and bucket values into comparable
                                                    // values of the same type. This check runs only
                                                    // after the earlier steps succeed.
                                                    if (!(bucketType.getUnwrappedType() instanceof Rangeable)) {
                                                        return ResultOrProblems.failed(
                                                                Problem.error("Expression '%s' must yield a numeric type", bucketByExpression.toSource()));
                                                    }
                                                    Rangeable bucketingValueType = (Rangeable)bucketType.getUnwrappedType();
                                                    int boundary1 = mode == Mode.BUCKETING ? 2 : 3; // bucketing has no separate bucket by expression, so boundaries start earlier
                                                    return getBoundaries(inputType,
                                                                         arguments.subList(boundary1, arguments.size()),
                                                                         expressionRealizer).flatMap(boundaries -> {
                                                                            // Ranges and struct fields are appended in the same
                                                                            // order, and processAccumulator relies on that to
                                                                            // put each bucket's result into its field.
                                                                            List<Range> ranges = Lists.newArrayList();
                                                                            Struct.StructBuilder sb = Struct.builder();
                                                                            Range range = null;
                                                                            // Boundaries must be ascending, and an equal pair
                                                                            // gives an empty bucket that never matches.
                                                                            for (int i = 0; i < boundaries.size(); i++) {
                                                                                Number boundary = boundaries.get(i);
                                                                                if (i == 0) {
                                                                                    // The first boundary b gives the unbounded lowest
                                                                                    // bucket, everything below b.
                                                                                    range = buildRange(bucketingValueType, null, boundary);
                                                                                } else {
                                                                                    // The comparison is made after coercing to the
                                                                                    // bucket type. For example, 500 followed by 200
                                                                                    // fails, while 500 followed by 500 passes and yields
                                                                                    // the empty range [500, 500).
                                                                                    if (range.upperEndpoint().compareTo(bucketingValueType.coerce(boundary)) > 0) {
                                                                                        return ResultOrProblems.failed(Problem.error(
                                                                                                "Boundaries must be in ascending order, but %s follows %s", boundary, range.upperEndpoint()));
                                                                                    }
                                                                                    // Each later bucket starts at the previous bucket's
                                                                                    // upper end, so the ranges have no gaps and no
                                                                                    // overlaps.
                                                                                    range = buildRange(bucketingValueType, range.upperEndpoint(), boundary);
                                                                                }
                                                                                ranges.add(range);
                                                                                sb.add(name(range), at.getResultType());
                                                                                // After the last boundary an open-ended bucket is
                                                                                // added, so n boundaries yield n+1 buckets. For
                                                                                // example, 0,500,1000 gives range_0, range_0_500,
                                                                                // range_500_1000 and range_1000+ in that order.
                                                                                if (i == boundaries.size() - 1) {
                                                                                    range = buildRange(bucketingValueType, range.upperEndpoint(), null);
                                                                                    ranges.add(range);
                                                                                    sb.add(name(range), at.getResultType());
                                                                                }
                                                                            }
                                                                            // The result of buildOr is mapped, so any problem
                                                                            // from building the struct passes through in place
                                                                            // of a realized function.
                                                                            return sb.buildOr().map(rt -> {
                                                                                RealizedAggregateFunction<BucketAccumulator> realized = new RealizedBucketingAggregationFunction(inputType, rt, bucketRealizedExpr, bucketingValueType, at, ranges);
                                                                                return realized;
                                                                            });
                                                                         });
                                                }));
                    }));
    }


    private ResultOrProblems<AggregateFunction> getBackingFunction(Struct inputType, 
                                                                   Expression aggregateFunctionNameExpr,
                                                                   ExpressionRealizer expressionRealizer) {
        // The name argument is realized like any other expression, then evaluated with a null
        // tuple, so it can only supply a name that needs no input row.
        ResultOrProblems<RealizedExpression> backing = expressionRealizer.realize(inputType, aggregateFunctionNameExpr);
        if (backing.hasErrors()) {
            return ResultOrProblems.<AggregateFunction>failed(backing.composeProblems("First parameter '%s' must yield an aggregate function name", aggregateFunctionNameExpr.toSource()));
        }
        
        Object backingName = backing.get().evaluate(null);
        // The evaluated value is converted to a string and looked up in the registry; a null value
        // or an unknown name is reported as an error.
        if (backingName == null || !aggregateFunctions.containsKey(backingName.toString())) {
            return ResultOrProblems.failed(
                    Problem.error("First parameter '%s' must yield an aggregate function name", aggregateFunctionNameExpr.toSource()));
        }
        
        // Only backing functions that take a single parameter are supported
        AggregateFunction target = aggregateFunctions.get(backingName.toString());
        // Functions whose maximum argument count is more than one are rejected, because the
        // backing function is cloned with only the value expression.
        if (target.getMaxArguments() > 1) {
            return ResultOrProblems.failed(
                    Problem.error("First parameter '%s' must yield an aggregate function name that only requires one parameter", backingName));
        }

        // The clone carries this function's alias, and the value expression argument becomes its
        // input.
        return ResultOrProblems.of(target.clone(alias, arguments.get(VALUE_EXPRESSION_PARAMETER)));
    }
        
    
    
    /**
     * Realizes and evaluates every boundary expression with a null tuple. Problems from all
     * boundaries are collected instead of stopping at the first, so one call reports every bad
     * boundary. Values keep their own numeric class here; realize coerces them to the bucket type
     * later.
     */
    ResultOrProblems<List<Number>> getBoundaries(Struct inputType, List<Expression> boundaryExpressions, ExpressionRealizer expressionRealizer) {
        List<Problem> problems = Lists.newArrayList();
        List<Number> boundaries = Lists.newArrayListWithCapacity(boundaryExpressions.size());
        
        for (Expression expr : boundaryExpressions) {
            ResultOrProblems<Number> number = expressionRealizer.realize(inputType, expr)
                .flatMap(re -> {
                    // nullable numbers are accepted as long as the underlying type is numeric
                    if (!Nullable.strip(re.getResultType()).isNumeric()) {
                        return ResultOrProblems.failed(
                                Problem.error("Boundary expression '%s' must yield a number", expr.toSource()));
                    }
                    return ResultOrProblems.of((Number)re.evaluate(null));
                });
            // Only successful values are added, so after an error the list is incomplete, but in
            // that case the failed result below is returned instead.
            number.ifPresent(n -> boundaries.add(n));
            problems.addAll(number.getProblems());
        }
        // Fails only when at least one collected problem is an error.
        if (Problem.hasErrors(problems)) {
            return ResultOrProblems.failed(problems);
        }
        return ResultOrProblems.of(boundaries);
    }
        
    /**
     * Builds a field name from the coerced endpoints: a bucket below 0 gives range_0, [0,500)
     * gives range_0_500 and at least 1000 gives range_1000+. The text comes from each endpoint's
     * string form, so the endpoint's coerced class shapes the name.
     */
    private String name(Range range) {
        
        if (!range.hasLowerBound()) {
            return String.format("range_%s", range.upperEndpoint());
        }

        if (!range.hasUpperBound()) {
            return String.format("range_%s+", range.lowerEndpoint());
        }
        
        return String.format("range_%s_%s", range.lowerEndpoint(), range.upperEndpoint());
    }

    /**
     * Coerces both ends to the bucket type so they compare against bucket values coerced the same
     * way; a null end means that side is unbounded. Bounded buckets are closed below and open
     * above, so a value equal to a boundary goes to the bucket that starts there. For example, 500
     * lands in [500,1000), not [0,500). realize never passes both ends as null.
     */
    Range<?> buildRange(Rangeable of, Object min, Object max) {
        Comparable cMin = null, cMax = null;
        if (min != null) {
            cMin = (Comparable)of.coerce(min);
        }
        if (max != null) {
            cMax = (Comparable)of.coerce(max);
        }
        if (cMin != null && cMax != null) {
            return Range.closedOpen(cMin, cMax);
        }
        if (cMin != null) {
            return Range.atLeast(cMin);
        }
        // the lowest bucket excludes its upper boundary, like the other bounded buckets
        return Range.upTo(cMax, BoundType.OPEN); 
    }
    
    public Mode getMode() {
        return mode;
    }
    @Override
    public String getAlias() {
        return alias;
    }
    public List<Expression> getArguments() {
        return arguments;
    }
    @Override
    public String getId() {
        return this.id;
    }


    /**
     * Holds the realized pieces and the ordered range list; per-group state lives in
     * BucketAccumulator, not here.
     */
    class RealizedBucketingAggregationFunction implements RealizedAggregateFunction<BucketAccumulator> {
        private final Struct inputType;
        private final Struct resultType;
        private final RealizedExpression bucketSelectExpression;
        private final Type bucketSelectExpressionType;
        private final RealizedAggregateFunction aggregator;
        private final List<Range> buckets;

        public AggregateFunction getFunction() {
            return BucketingAggregateFunction.this;
        }
        @Override
        public BucketAccumulator newAccumulator() {
            // Each new accumulator gets its own fresh backing accumulator for every range.
            return new BucketAccumulator(bucketSelectExpression, bucketSelectExpressionType, aggregator, buckets);
        }

        @Override
        public Object processAccumulator(BucketAccumulator accumulator) {
            // Iterating the ordered list, not the hash map, keeps the values aligned with the
            // struct fields, which were added in the same order.
            Object[] values = new Object[resultType.size()];
            int i = 0;
            for (Range bucket : buckets) {
                Object acc = accumulator.buckets.get(bucket);
                values[i] = aggregator.processAccumulator(acc);
                i++;
            }
            return Tuple.ofValues(resultType, values);
        }

        @Override
        public BucketAccumulator combineAccumulators(BucketAccumulator lhs, BucketAccumulator rhs) {
            // Merges rhs into lhs one range at a time and returns lhs, which is modified in place.
            // Both accumulators must come from the same realized function so their range keys
            // match.
            for (Range range : lhs.buckets.keySet()) {
                lhs.buckets.put(range, aggregator.combineAccumulators(lhs.getBuckets().get(range), rhs.getBuckets().get(range)));
            }
            return lhs;
        }

        @Override
        public void apply(BucketAccumulator accumulator, Tuple tuple) {
            accumulator.apply(tuple);
        }

        public RealizedBucketingAggregationFunction(Struct inputType, Struct resultType, 
                RealizedExpression bucketSelectExpression, Type bucketSelectExpressionType, 
                RealizedAggregateFunction aggregator, List<Range> buckets) {
            super();
            this.inputType = inputType;
            this.resultType = resultType;
            this.bucketSelectExpression = bucketSelectExpression;
            this.bucketSelectExpressionType = bucketSelectExpressionType;
            this.aggregator = aggregator;
            this.buckets = buckets;
        }

        public Struct getInputType() {
            return inputType;
        }

        @Override
        public Struct getResultType() {
            return resultType;
        }
    }
    
    /**
     * Per-group state: one backing accumulator for each range, keyed by the Range objects from
     * realize, so processAccumulator and combineAccumulators can look them up with the same keys.
     */
    private static class BucketAccumulator {
        private final RealizedExpression bucketSelectExpression;
        private final Type bucketSelectExpressonType;
        private final Map<Range,Object> buckets;
        private final RealizedAggregateFunction aggregator;
        
        BucketAccumulator(RealizedExpression bucketSelectExpression, 
                          Type bucketSelectExpressonType, 
                          RealizedAggregateFunction aggregator, 
                          List<Range> ranges) {
            this.bucketSelectExpression = bucketSelectExpression;
            this.bucketSelectExpressonType = bucketSelectExpressonType;
            this.aggregator = aggregator;
            // Buckets are created up front for every range, so a bucket that receives no tuples
            // still yields the backing function's result for an empty accumulator.
            buckets = Maps.newHashMapWithExpectedSize(ranges.size());
            for (Range range: ranges) {
                buckets.put(range, aggregator.newAccumulator());
            }
        }
        
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public void apply(Tuple toAggregate) {
            Object bucketValue = bucketSelectExpression.evaluate(toAggregate);
            // Null values are not aggregated
            if (bucketValue == null) {
                return;
            }
            // Determine which bucket value accumulates into
            Object bucketAccumulator = null;
            // The value is coerced to the bucket type before the search so it compares against
            // endpoints coerced the same way. Map iteration order is arbitrary, but the ranges do
            // not overlap, so at most one range can contain the value.
            Comparable comparableValue = (Comparable)bucketSelectExpressonType.coerce(bucketValue);
            for (Map.Entry<Range, Object> acc : buckets.entrySet()) {
                if (acc.getKey().contains(comparableValue)) {
                    bucketAccumulator = acc.getValue();
                    break;
                }
            }
            if (bucketAccumulator != null) {
                // The whole tuple is passed on so the backing aggregate can evaluate its own
                // argument from it.
                aggregator.apply(bucketAccumulator, toAggregate);
            }
            else {
                // The buckets are contiguous, so every value is expected to fall within one of them
                throw new TelberoException(String.format("Bucket aggregation miss on value %s", toAggregate));
            }
        }

        public Map<Range, Object> getBuckets() {
            return buckets;
        }
    }

 
}
