package nz.org.telbero.defaults.curves;

import java.util.Optional;

import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.problem.ProblemException;

/**
 * A way of fitting a curve to points, one of those that {@code fit_curve} fits with.
 *
 * @param <T> what a fit is, of the fit type
 */
public interface CurveFitter<T> {

    /**
     * The name of the member of {@code fit_curve}'s result that holds this fitter's fit.
     */
    String getId();

    /**
     * The type of the fits, for the context that {@code fit_curve} is realized in.
     */
    Type getFitType(RealizationContext context) throws ProblemException;

    /**
     * The curve fitted to the points, given by their x and y values, or empty when there are too few of them for this
     * fitter.
     */
    Optional<T> fit(double[] xValues, double[] yValues);
}
