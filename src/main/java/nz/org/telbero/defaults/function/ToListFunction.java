/*
 * Realizing checks for one argument and realizes it against the input row type. It gives an
 * aggregate whose result is a list of that expression's type. Each aggregation gets a fresh
 * ListAccumulator from the supplier. The accumulator evaluates the expression once per row, and
 * combine merges partial ones.
 */
package nz.org.telbero.defaults.function;

import java.util.ArrayList;
import java.util.List;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.agg.Accumulator;
import nz.org.telbero.engine.rl.agg.AggregationFunction;
import nz.org.telbero.engine.rl.agg.RealizedAggregateExpression;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code to_list(value)}: the value of each of the rows aggregated, nulls included, as a list in the order of the
 * rows.
 */
public class ToListFunction implements AggregationFunction {

    @Override
    public ResultOrProblems<RealizedAggregateExpression> realize(RealizationContext context, Type inputType,
            FunctionCall functionCall) {
        // The count is checked before the first argument is read.
        if (functionCall.getArguments().size() != 1) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(1, functionCall.getArguments().size()));
        }
        return context.getExpressionRealizer().realize(inputType, functionCall.getArguments().get(0).getExpression())
                .map(value -> RealizedAggregateExpression.create(inputType, RSList.create(value.getResultType()),
                        functionCall, () -> new ListAccumulator(value)));
    }

    private static class ListAccumulator implements Accumulator {

        private final RealizedExpression value;
        private final List<Object> values = new ArrayList<>();

        ListAccumulator(RealizedExpression value) {
            this.value = value;
        }

        @Override
        public void accumulate(Object input) {
            values.add(value.evaluate(input));
        }

        /**
         * Appends the other's values after this one's and changes this accumulator in place. Row
         * order holds only if the other covered later rows. The cast assumes both were made by
         * this function.
         */
        @Override
        public Accumulator combine(Accumulator other) {
            values.addAll(((ListAccumulator) other).values);
            return this;
        }

        @Override
        public Object process() {
            // A copy, so later accumulate or combine calls don't change a list already returned.
            return new ArrayList<>(values);
        }

        /**
         * A row whose value is null still counts, so this is true only before any row.
         */
        @Override
        public boolean isEmpty() {
            return values.isEmpty();
        }
    }
}
