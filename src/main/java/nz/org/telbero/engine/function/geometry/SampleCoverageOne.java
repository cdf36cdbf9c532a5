package nz.org.telbero.engine.function.geometry;

import java.util.Comparator;
import java.util.List;

import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.rl.ast.FunctionCall;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

/**
 * {@code sample_one(geometry, coverage)}: the one value that stands for the geometry, or null where the coverage has
 * none: at a point, the value there; else the value of the cell that holds the most of the geometry, by area, or by
 * length for a line, the first of those that hold as much.
 */
public class SampleCoverageOne extends SampleCoverage {

    private static final Comparator<Pair<Geometry, Object>> SIZE = Comparator
            .<Pair<Geometry, Object>>comparingInt(part -> part.getLeft().getDimension())
            .thenComparingDouble(part -> part.getLeft().getArea())
            .thenComparingDouble(part -> part.getLeft().getLength());

    public SampleCoverageOne() {
        super(Nullable.of(Types.ANYTHING));
    }

    @Override
    protected TelberoFunction build(RealizationContext context, FunctionCall functionCall, List<Type> givenTypes) {
        return TelberoFunction.create(this, getArgumentTypes(), Nullable.of(memberType(givenTypes.get(1))), args -> {
            Geometry geometry = (Geometry) args.get(0);
            TypedCoverage coverage = (TypedCoverage) args.get(1);
            if (geometry instanceof Point) {
                return coverage.evaluate((Point) geometry);
            }
            Pair<Geometry, Object> most = null;
            for (Pair<Geometry, Object> part : coverage.evaluateIntersection(geometry)) {
                if (most == null || SIZE.compare(part, most) > 0) {
                    most = part;
                }
            }
            return most == null ? null : most.getRight();
        });
    }
}
