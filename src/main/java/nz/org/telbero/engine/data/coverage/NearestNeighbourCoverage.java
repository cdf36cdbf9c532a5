package nz.org.telbero.engine.data.coverage;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.function.ExpensiveResource;
import nz.org.telbero.engine.geo.GeometryUtils;
import nz.org.telbero.engine.geo.NearestNeighbourIndex;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.util.Pair;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * The tuples of an index as a coverage: a point's value is the tuple nearest it, within the index's maximum distance.
 * Over a geometry, the values are the tuples whose geometries meet it, each with the part of it that they meet
 * (not those that only touch it), or else, when none meets it, the tuple nearest it, with the whole geometry.  The
 * index is built when the coverage is first sampled.
 */
public class NearestNeighbourCoverage implements TypedCoverage {

    private final ExpensiveResource<NearestNeighbourIndex> index;
    private final Struct type;
    @Getter private final CoordinateReferenceSystem coordinateReferenceSystem;
    private final SRIDSet sridSet;
    private final int srid;

    public NearestNeighbourCoverage(ExpensiveResource<NearestNeighbourIndex> index, Struct type,
            CoordinateReferenceSystem crs, SRIDSet sridSet) {
        this.index = index;
        this.type = type;
        this.coordinateReferenceSystem = crs;
        this.sridSet = sridSet;
        this.srid = sridSet.get(crs);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public ReferencedEnvelope getEnvelope() {
        Envelope envelope = index.get().getEnvelope();
        return envelope == null ? null : new ReferencedEnvelope(envelope.getMinX(), envelope.getMaxX(),
                envelope.getMinY(), envelope.getMaxY(), coordinateReferenceSystem);
    }

    @Override
    public Object evaluate(Point point) {
        return index.get().query(sridSet.reproject(point, srid));
    }

    @Override
    public List<Pair<Geometry, Object>> evaluateIntersection(Geometry geometry) {
        NearestNeighbourIndex nearest = index.get();
        Geometry inIndex = sridSet.reproject(geometry, srid);
        List<Pair<Geometry, Object>> found = new ArrayList<>();
        List<Tuple> meeting = nearest.intersecting(inIndex);
        for (Tuple tuple : meeting) {
            Geometry tupleGeometry = nearest.geometryOf(tuple);
            // not where they only touch, such as along the edge of two areas
            Geometry part = GeometryUtils.ofDimension(tupleGeometry.intersection(inIndex),
                    Math.min(tupleGeometry.getDimension(), inIndex.getDimension()));
            if (!part.isEmpty()) {
                found.add(Pair.of(sridSet.reproject(part, geometry.getSRID()), tuple));
            }
        }
        Tuple tuple = meeting.isEmpty() ? nearest.query(inIndex) : null;
        if (tuple != null) {
            found.add(Pair.of(geometry, tuple));
        }
        return found;
    }
}
