/*
 * Samples a coverage at a single point of a geometry, its centroid. The built function takes the
 * geometry as its first argument and the coverage as its second, and returns what the coverage
 * gives at that centroid.
 */
package nz.org.telbero.engine.function.geometry;

import java.util.List;

import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.rl.ast.FunctionCall;

import org.locationtech.jts.geom.Geometry;

/**
 * {@code sample_centroid(geometry, coverage)}: the coverage's value at the centroid of the geometry, or null where it
 * has none.
 */
public class SampleCoverageAtCentroid extends SampleCoverage {

    public SampleCoverageAtCentroid() {
        super(Nullable.of(Types.ANYTHING));
    }

    @Override
    protected TelberoFunction build(RealizationContext context, FunctionCall functionCall, List<Type> givenTypes) {
        // The result type is the nullable form of what memberType derives from the second given
        // type, the coverage's, because the centroid can fall where the coverage holds no value.
        return TelberoFunction.create(this, getArgumentTypes(), Nullable.of(memberType(givenTypes.get(1))),
                args -> ((TypedCoverage) args.get(1)).evaluate(((Geometry) args.get(0)).getCentroid()));
    }
}
