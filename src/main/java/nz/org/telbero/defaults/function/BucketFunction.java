/*
 * Realizes bucket. The first realize checks that buckets is a struct of booleans and turns it into
 * a pick function. The public realize then builds a result struct with one member per bucket, each
 * of the select aggregate's type, plus a factory for BucketAccumulator. That accumulator holds one
 * select accumulator per bucket. For each row, pick gives a tuple whose i-th value decides whether
 * the row reaches the i-th bucket accumulator. BucketRange reuses arguments and the public realize
 * with its own pick.
 */
package nz.org.telbero.defaults.function;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.agg.Accumulator;
import nz.org.telbero.engine.rl.agg.AggregationFunction;
import nz.org.telbero.engine.rl.agg.RealizedAggregateExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code bucket(buckets: {low: loss < 100, high: loss >= 100}, select: sum(loss))}: a struct with a member for each
 * bucket, holding the select aggregate of the rows for which the bucket's predicate is true.  A row goes into every
 * bucket whose predicate it meets, and into none when each is false or null.
 */
public class BucketFunction implements AggregationFunction {

    /**
     * buckets is declared as an empty struct and select as anything; realize checks their real
     * types itself.
     */
    private static final ArgumentList ARGUMENTS = ArgumentList.fromArray(
            new FunctionArgument("buckets", Struct.EMPTY_STRUCT), new FunctionArgument("select", Types.ANYTHING));

    @Override
    public ResultOrProblems<RealizedAggregateExpression> realize(RealizationContext context, Type inputType,
            FunctionCall functionCall) {
        return ProblemException.catching(() -> {
            // The expressions come back in declared order: buckets, then select.
            List<Expression> arguments = arguments(ARGUMENTS, functionCall);
            Expression buckets = arguments.get(0);
            RealizedExpression predicates = context.getExpressionRealizer().realize(inputType, buckets).getOrThrow();
            // A result that is not a struct gives null here and fails the check below.
            Struct type = predicates.getResultType().find(Struct.class).orElse(null);
            // Nullable boolean members are accepted; a null predicate leaves the row out of that
            // bucket.
            if (type == null || !type.getMembers().stream()
                    .allMatch(m -> Nullable.strip(m.getType()).equals(Types.BOOLEAN))) {
                throw new ProblemException(TypeProblems.get().mismatch(buckets.toSource(), "a struct of predicates",
                        predicates.getResultType()));
            }
            // The tuple's values follow the struct's member order, as do the bucket accumulators,
            // so index i means the same bucket in both.
            return realize(context, inputType, functionCall, type, row -> (Tuple) predicates.evaluate(row),
                    arguments.get(1)).getOrThrow();
        });
    }

    /**
     * The expressions that the call gives for the arguments, in their order, or the problem with the call.
     */
    static List<Expression> arguments(ArgumentList arguments, FunctionCall functionCall) throws ProblemException {
        // The count is checked first, so an extra or missing argument fails before any lookup.
        if (functionCall.getArguments().size() != arguments.size()) {
            throw new ProblemException(ArgsProblems.get().wrongNumber(arguments.size(), functionCall.getArguments().size()));
        }
        List<Expression> expressions = new ArrayList<>();
        for (FunctionArgument argument : arguments.asList()) {
            // Each argument is looked up in the call by its declared name, and a missing one
            // throws.
            expressions.add(arguments.getRequiredArgument(functionCall, argument.getName()).getOrThrow().getExpression());
        }
        return expressions;
    }

    /**
     * The buckets named by the members of the given struct, whose values for a row, given by pick, say whether the row
     * goes into the member's bucket.
     */
    public ResultOrProblems<RealizedAggregateExpression> realize(RealizationContext context, Type inputType,
            FunctionCall functionCall, Struct buckets, Function<Object, Tuple> pick, Expression select) {
        // A failure to realize select as an aggregate becomes the returned problems; map runs only
        // on success.
        return context.getExpressionRealizer().realizeAggregate(inputType, select).map(aggregate -> {
            Struct.StructBuilder result = Struct.builder();
            // Every bucket member gets the select aggregate's result type.
            buckets.getMembers().forEach(m -> result.add(m.getKey(), aggregate.getResultType()));
            Struct resultType = result.buildOr().get();
            // Each accumulator made by the factory starts with fresh per-bucket accumulators, so
            // partial results can be combined.
            return RealizedAggregateExpression.create(inputType, resultType, functionCall,
                    () -> new BucketAccumulator(resultType, pick, aggregate));
        });
    }

    private static class BucketAccumulator implements Accumulator {

        private final Struct resultType;
        private final Function<Object, Tuple> pick;
        /**
         * Entry i is the accumulator for member i of resultType and for value i of pick's tuple.
         */
        private final List<Accumulator> buckets = new ArrayList<>();
        /**
         * Tracks whether any row has been seen at all, so a row that matches no bucket still makes
         * isEmpty false.
         */
        private boolean empty = true;

        BucketAccumulator(Struct resultType, Function<Object, Tuple> pick, RealizedAggregateExpression aggregate) {
            this.resultType = resultType;
            this.pick = pick;
            // One new select accumulator is created per member.
            resultType.getMembers().forEach(m -> buckets.add(aggregate.newAccumulator()));
        }

        @Override
        public void accumulate(Object input) {
            List<Object> picked = pick.apply(input).getValues();
            for (int i = 0; i < buckets.size(); i++) {
                // Boolean.TRUE.equals treats null and false alike, as not in the bucket.
                if (Boolean.TRUE.equals(picked.get(i))) {
                    buckets.get(i).accumulate(input);
                }
            }
            empty = false;
        }

        @Override
        public Accumulator combine(Accumulator other) {
            BucketAccumulator rhs = (BucketAccumulator) other;
            for (int i = 0; i < buckets.size(); i++) {
                // combine may return a different accumulator, so its result is stored back in the
                // slot.
                buckets.set(i, buckets.get(i).combine(rhs.buckets.get(i)));
            }
            // The merged accumulator is empty only when both sides were empty.
            empty = empty && rhs.empty;
            return this;
        }

        @Override
        public Object process() {
            // Every bucket is processed, including buckets that got no rows; those give whatever
            // the select aggregate gives with no input.
            return Tuple.ofValues(resultType, buckets.stream().map(Accumulator::process).toArray());
        }

        @Override
        public boolean isEmpty() {
            return empty;
        }
    }
}
