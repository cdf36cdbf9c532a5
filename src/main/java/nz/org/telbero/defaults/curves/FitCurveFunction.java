/*
 * Realizes fit_curve as an aggregation. realize checks that there are two numeric arguments and
 * builds a result struct with one nullable member per fitter, named by the fitter's id. It then
 * hands RealizedAggregateExpression a factory for PointsAccumulator. Each accumulator collects (x,
 * y) pairs from rows and merges with other accumulators by appending their pairs. On process it
 * splits the pairs into two arrays and runs every fitter over them. The fitters run in list order,
 * so each value lines up with its struct member.
 */
package nz.org.telbero.defaults.curves;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.agg.Accumulator;
import nz.org.telbero.engine.rl.agg.AggregationFunction;
import nz.org.telbero.engine.rl.agg.RealizedAggregateExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code fit_curve(x, y)}: curves fitted to the points that the x and y values of the rows aggregated give, one by
 * each fitter, as a struct of the fits by the fitters' ids, e.g. {@code fit_curve(depth, loss).linear.slope}.  Rows
 * where x or y is null are left out, and a fitter that has too few points to fit gives null.
 */
@RequiredArgsConstructor
public class FitCurveFunction implements AggregationFunction {

    /**
     * The order of this list sets both the order of the struct members and the order of the values
     * in the processed tuple.
     */
    private final List<CurveFitter<?>> fitters;

    @Override
    public ResultOrProblems<RealizedAggregateExpression> realize(RealizationContext context, Type inputType,
            FunctionCall functionCall) {
        // The count is checked before anything is realized, so a wrong count fails without
        // touching the arguments.
        if (functionCall.getArguments().size() != 2) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(2, functionCall.getArguments().size()));
        }
        return ProblemException.catching(() -> {
            RealizedExpression x = number(context, inputType, functionCall, 0, "x");
            RealizedExpression y = number(context, inputType, functionCall, 1, "y");
            Struct.StructBuilder builder = new Struct.StructBuilder(fitters.size());
            for (CurveFitter<?> fitter : fitters) {
                // Each member is nullable because a fitter with too few points gives empty, which
                // process turns into null.
                builder.add(fitter.getId(), Nullable.of(fitter.getFitType(context)));
            }
            Struct fits = builder.buildOr().get();
            // Each call of the factory gives a fresh accumulator with its own point list, which
            // combine can later merge.
            return RealizedAggregateExpression.create(inputType, fits, functionCall,
                    () -> new PointsAccumulator(x, y, fits));
        });
    }

    private RealizedExpression number(RealizationContext context, Type inputType, FunctionCall functionCall, int index,
            String name) throws ProblemException {
        RealizedExpression realized = context.getExpressionRealizer()
                .realize(inputType, functionCall.getArguments().get(index).getExpression()).getOrThrow();
        // Nullable is stripped so a nullable number passes; the problem reports FLOATING as the
        // type expected.
        if (!Nullable.strip(realized.getResultType()).isNumeric()) {
            throw new ProblemException(ArgsProblems.get().typeMismatch(name, Types.FLOATING, realized.getResultType()));
        }
        return realized;
    }

    @Override
    public String toString() {
        return "fit_curve";
    }

    /**
     * The points of the rows, to fit once they are all there.
     */
    private class PointsAccumulator implements Accumulator {

        private final RealizedExpression x;
        private final RealizedExpression y;
        private final Struct fits;
        /**
         * Each entry is {x, y}.
         */
        private final List<double[]> points = new ArrayList<>();

        PointsAccumulator(RealizedExpression x, RealizedExpression y, Struct fits) {
            this.x = x;
            this.y = y;
            this.fits = fits;
        }

        @Override
        public void accumulate(Object input) {
            // The casts rely on number having checked that both expressions are numeric.
            Number xValue = (Number) x.evaluate(input);
            Number yValue = (Number) y.evaluate(input);
            // A row with a null x or y adds nothing, so isEmpty stays true when every row had a
            // null.
            if (xValue != null && yValue != null) {
                points.add(new double[] {xValue.doubleValue(), yValue.doubleValue()});
            }
        }

        @Override
        public Accumulator combine(Accumulator other) {
            // Appends the other accumulator's points to this one, which is returned as the merged
            // result; the fitters do not depend on point order.
            points.addAll(((PointsAccumulator) other).points);
            return this;
        }

        @Override
        public Object process() {
            // Two passes build parallel arrays: index i of xValues and of yValues is the same
            // point.
            double[] xValues = points.stream().mapToDouble(point -> point[0]).toArray();
            double[] yValues = points.stream().mapToDouble(point -> point[1]).toArray();
            // An empty fit becomes null, matching the nullable member type.
            return Tuple.ofValues(fits, fitters.stream().map(fitter -> fitter.fit(xValues, yValues).orElse(null)).toArray());
        }

        @Override
        public boolean isEmpty() {
            return points.isEmpty();
        }
    }
}
