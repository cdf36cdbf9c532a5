package nz.org.telbero.engine.coverage;

import java.util.List;

import nz.org.telbero.engine.data.coverage.DatasetCoverage;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.util.Pair;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Values of one type over space, in a coordinate reference system: a grid's cells, or the features of an index.  A
 * point or geometry sampled may be in any system of the project's {@link nz.org.telbero.engine.SRIDSet}: it is
 * reprojected into the coverage's system.
 */
public interface TypedCoverage {

    /**
     * The type of the values, which may be null where the coverage has none.
     */
    Type getType();

    CoordinateReferenceSystem getCoordinateReferenceSystem();

    /**
     * Where the coverage has values, in its own system.
     */
    ReferencedEnvelope getEnvelope();

    /**
     * The value at the point, or null where the coverage has none, such as outside it.
     */
    Object evaluate(Point point);

    /**
     * The parts of the geometry that meet the coverage's values, in the geometry's system, each with the value it
     * meets: those of a grid's cells that hold a value.
     */
    List<Pair<Geometry, Object>> evaluateIntersection(Geometry geometry);

    /**
     * The grid on whose cells this coverage's values lie, such as the grid that a mapped coverage was made of, else
     * null.
     */
    default DatasetCoverage getGrid() {
        return null;
    }
}
