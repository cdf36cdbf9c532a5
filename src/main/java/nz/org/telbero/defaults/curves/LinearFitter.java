/*
 * Fits a least-squares line with commons-math SimpleRegression and returns its slope and intercept
 * as a FIT tuple, or empty when the slope is undefined.
 */
package nz.org.telbero.defaults.curves;

import java.util.Optional;

import org.apache.commons.math3.stat.regression.SimpleRegression;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;

/**
 * Fits the straight line y = slope * x + intercept by least squares, to two or more points of more than one x.
 */
public class LinearFitter implements CurveFitter<Tuple> {

    /**
     * The member order, slope then intercept, matters: PowerLawFitter reads the members by index.
     */
    public static final Struct FIT = Struct.of("slope", Types.FLOATING, "intercept", Types.FLOATING);

    @Override
    public String getId() {
        return "linear";
    }

    @Override
    public Type getFitType(RealizationContext context) {
        return FIT;
    }

    @Override
    public Optional<Tuple> fit(double[] xValues, double[] yValues) {
        SimpleRegression regression = new SimpleRegression();
        for (int i = 0; i < xValues.length; i++) {
            regression.addData(xValues[i], yValues[i]);
        }
        double slope = regression.getSlope();
        // SimpleRegression returns a NaN slope for fewer than two points or when every x is equal;
        // both cases give empty.
        return Double.isNaN(slope) ? Optional.empty() : Optional.of(Tuple.ofValues(FIT, slope, regression.getIntercept()));
    }
}
