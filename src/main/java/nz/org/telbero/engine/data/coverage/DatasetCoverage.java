package nz.org.telbero.engine.data.coverage;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.geo.GeometryUtils;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.util.Pair;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Puntal;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * A grid of equal cells that fill an envelope, whose values a {@link Dataset2D} holds.  A cell holds the points of its
 * west and north edges, and those on the envelope's east and south edges are in the cells along them: a point on
 * a line between cells is in the cell to its south or east.
 */
public class DatasetCoverage implements TypedCoverage {

    /**
     * Where the grid's first row and column are.
     */
    public enum GridStartPoint {
        /**
         * The first row is the northern one (largest y), the first column the western one (smallest x).
         */
        NORTH_WEST_CORNER
    }

    @Getter private final ReferencedEnvelope envelope;
    @Getter private final Dataset2D dataset;
    @Getter private final GridStartPoint startPoint;
    private final SRIDSet sridSet;
    private final int srid;
    private final GeometryFactory geometryFactory;
    private final double cellWidth;
    private final double cellHeight;

    public DatasetCoverage(ReferencedEnvelope envelope, Dataset2D dataset, GridStartPoint startPoint, SRIDSet sridSet) {
        this.envelope = envelope;
        this.dataset = dataset;
        this.startPoint = startPoint;
        this.sridSet = sridSet;
        this.srid = sridSet.get(envelope.getCoordinateReferenceSystem());
        this.geometryFactory = sridSet.getGeometryFactory(envelope.getCoordinateReferenceSystem());
        this.cellWidth = envelope.getWidth() / dataset.getWidth();
        this.cellHeight = envelope.getHeight() / dataset.getHeight();
    }

    @Override
    public Type getType() {
        return dataset.getType();
    }

    @Override
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return envelope.getCoordinateReferenceSystem();
    }

    @Override
    public DatasetCoverage getGrid() {
        return this;
    }

    @Override
    public Object evaluate(Point point) {
        Point inGrid = (Point) sridSet.reproject(point, srid);
        int column = column(inGrid.getX());
        int row = row(inGrid.getY());
        return column < 0 || row < 0 ? null : dataset.getValue(column, row);
    }

    @Override
    public List<Pair<Geometry, Object>> evaluateIntersection(Geometry geometry) {
        List<Pair<Geometry, Object>> found = new ArrayList<>();
        if (geometry instanceof Puntal) {
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                Point point = (Point) geometry.getGeometryN(i);
                Object value = evaluate(point);
                if (value != null) {
                    found.add(Pair.of(point, value));
                }
            }
            return found;
        }
        Geometry inGrid = sridSet.reproject(geometry, srid);
        Envelope bounds = inGrid.getEnvelopeInternal().intersection(envelope);
        if (bounds.isNull()) {
            return found;
        }
        int lastRow = row(bounds.getMinY());
        int lastColumn = column(bounds.getMaxX());
        for (int row = row(bounds.getMaxY()); row <= lastRow; row++) {
            for (int column = column(bounds.getMinX()); column <= lastColumn; column++) {
                Object value = dataset.getValue(column, row);
                if (value == null) {
                    continue;
                }
                double west = envelope.getMinX() + column * cellWidth;
                double north = envelope.getMaxY() - row * cellHeight;
                // not a cell that only touches the geometry along an edge or at a corner
                Geometry part = GeometryUtils.ofDimension(inGrid.intersection(
                        geometryFactory.toGeometry(new Envelope(west, west + cellWidth, north - cellHeight, north))),
                        inGrid.getDimension());
                if (!part.isEmpty()) {
                    found.add(Pair.of(sridSet.reproject(part, geometry.getSRID()), value));
                }
            }
        }
        return found;
    }

    /**
     * The column of the x, or -1 outside the envelope.
     */
    private int column(double x) {
        return index(Math.floor((x - envelope.getMinX()) / cellWidth), x == envelope.getMaxX(), dataset.getWidth());
    }

    /**
     * The row of the y, or -1 outside the envelope.
     */
    private int row(double y) {
        return index(Math.floor((envelope.getMaxY() - y) / cellHeight), y == envelope.getMinY(), dataset.getHeight());
    }

    private static int index(double cell, boolean onLastEdge, int count) {
        if (onLastEdge) {
            return count - 1;
        }
        return cell < 0 || cell >= count ? -1 : (int) cell;
    }
}
