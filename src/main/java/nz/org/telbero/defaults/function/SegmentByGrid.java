package nz.org.telbero.defaults.function;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.function.geometry.SampleCoverage;
import nz.org.telbero.engine.geo.GeometryUtils;
import nz.org.telbero.engine.geo.ProjectGeometryOp;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.rl.ast.FunctionCall;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

/**
 * {@code segment_by_grid(geometry, distance)}: the geometry cut by a grid of squares whose sides are the distance in
 * metres, as a list of the parts in each square.  The grid's lines are at whole multiples of the distance in the
 * geometry's reference system when it is in metres, else in a transverse Mercator projection about the geometry.
 */
public class SegmentByGrid extends BaseRealizableFunction {

    /**
     * Cuts a geometry in a reference system in metres by a distance in its units.
     */
    interface Cut extends BiFunction<Geometry, Double, List<Geometry>> {
    }

    private final Cut cut;

    public SegmentByGrid() {
        this(SegmentByGrid::byGrid);
    }

    protected SegmentByGrid(Cut cut) {
        super(ArgumentList.fromArray(new FunctionArgument("geometry", Types.GEOMETRY),
                new FunctionArgument("distance", Types.FLOATING)), RSList.create(Types.GEOMETRY));
        this.cut = cut;
    }

    @Override
    protected TelberoFunction build(RealizationContext context, FunctionCall functionCall, List<Type> givenTypes) {
        SRIDSet sridSet = context.getProject().getSridSet();
        Type resultType = RSList.create(SampleCoverage.geometryType(givenTypes.get(0)));
        return TelberoFunction.create(this, getArgumentTypes(), resultType, args -> {
            ProjectGeometryOp.Projected projected = new ProjectGeometryOp(sridSet).apply((Geometry) args.get(0)).get(0);
            double distance = GeometryUtils.toCrsUnits((Double) args.get(1), projected.getProjectedCrs());
            return cut.apply(projected.getProjected(), distance).stream().map(projected::toSourceCrs)
                    .collect(Collectors.toList());
        });
    }

    /**
     * The parts of the geometry in each square of the grid of the given size, from the south-west, that holds some of
     * it: a part of the geometry's dimension, not one where it only touches a square.
     */
    static List<Geometry> byGrid(Geometry geometry, double size) {
        List<Geometry> parts = new ArrayList<>();
        Envelope bounds = geometry.getEnvelopeInternal();
        // once at least along each axis, for a point or a line along it
        for (double y = Math.floor(bounds.getMinY() / size) * size; y < bounds.getMaxY() || y == bounds.getMinY();
                y += size) {
            for (double x = Math.floor(bounds.getMinX() / size) * size; x < bounds.getMaxX() || x == bounds.getMinX();
                    x += size) {
                Geometry part = GeometryUtils.ofDimension(
                        geometry.intersection(geometry.getFactory().toGeometry(new Envelope(x, x + size, y, y + size))),
                        geometry.getDimension());
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return parts;
    }
}
