package nz.org.telbero.defaults.curves;

import java.util.Optional;
import java.util.stream.IntStream;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;

/**
 * Fits the power law y = coefficient * x ^ exponent: the straight line of least squares through the logarithms of
 * the points where x and y are both positive, of which it needs two or more of more than one x.
 */
public class PowerLawFitter implements CurveFitter<Tuple> {

    public static final Struct FIT = Struct.of("coefficient", Types.FLOATING, "exponent", Types.FLOATING);

    private final LinearFitter linear = new LinearFitter();

    @Override
    public String getId() {
        return "power_law";
    }

    @Override
    public Type getFitType(RealizationContext context) {
        return FIT;
    }

    @Override
    public Optional<Tuple> fit(double[] xValues, double[] yValues) {
        int[] positive = IntStream.range(0, xValues.length).filter(i -> xValues[i] > 0 && yValues[i] > 0).toArray();
        return linear.fit(IntStream.of(positive).mapToDouble(i -> Math.log(xValues[i])).toArray(),
                IntStream.of(positive).mapToDouble(i -> Math.log(yValues[i])).toArray())
                .map(line -> Tuple.ofValues(FIT, Math.exp((Double) line.fetch(LinearFitter.FIT.getMembers().get(1))),
                        line.fetch(LinearFitter.FIT.getMembers().get(0))));
    }
}
