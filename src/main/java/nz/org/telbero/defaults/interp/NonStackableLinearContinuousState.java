package nz.org.telbero.defaults.interp;

import lombok.RequiredArgsConstructor;

/**
 * A curve of a {@link NonStackableLinearContinuousFunctionType}: its points, the x values ascending and the y value
 * of each.
 */
@RequiredArgsConstructor
public final class NonStackableLinearContinuousState extends ContinuousState {

    final double[] xValues;
    final Object[] yValues;
}
