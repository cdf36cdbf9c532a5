package nz.org.telbero.defaults.curves;

import java.util.Optional;
import java.util.TreeMap;

import nz.org.telbero.defaults.interp.LinearContinuousFunctionBuilder;
import nz.org.telbero.defaults.interp.NonStackableLinearContinuousState;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemException;

/**
 * Fits the continuous curve through the points, linearly interpolated between them, that {@code apply_continuous}
 * evaluates; where points share an x, it goes through the mean of their y values.  It needs one point or more.
 */
public class ContinuousLinearFitter implements CurveFitter<NonStackableLinearContinuousState> {

    @Override
    public String getId() {
        return "continuous_linear";
    }

    @Override
    public Type getFitType(RealizationContext context) throws ProblemException {
        return new LinearContinuousFunctionBuilder(context)
                .buildNonStackable(builder -> builder.yExpressionType = Optional.of(Types.FLOATING)).getOrThrow();
    }

    @Override
    public Optional<NonStackableLinearContinuousState> fit(double[] xValues, double[] yValues) {
        // the sum of the y values and their count, by x
        TreeMap<Double, double[]> points = new TreeMap<>();
        for (int i = 0; i < xValues.length; i++) {
            double[] sum = points.computeIfAbsent(xValues[i], x -> new double[2]);
            sum[0] += yValues[i];
            sum[1]++;
        }
        if (points.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new NonStackableLinearContinuousState(
                points.keySet().stream().mapToDouble(Double::doubleValue).toArray(),
                points.values().stream().map(sum -> sum[0] / sum[1]).toArray()));
    }
}
