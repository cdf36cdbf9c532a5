/*
 * Writes and reads records of one two-dimensional shape type, branching on its type field.
 * GeoTools' ShapeHandler is an interface with one implementing class per kind of shape, and its
 * read also takes the shape type and a flag for flat geometries; this stub is a single class whose
 * read takes only the buffer.
 */
package org.geotools.data.shapefile.shp;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateArrays;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

/**
 * Stand-in for GeoTools' {@code ShapeHandler}: writes and reads the content of shapefile records of one shape type,
 * little-endian, as the ESRI shapefile specification lays them out.  Lines and polygons are read as their multi
 * forms; a polygon's outer rings are written clockwise and its holes anticlockwise.
 */
public class ShapeHandler {

    private final ShapeType type;
    private final GeometryFactory geometryFactory;

    ShapeHandler(ShapeType type, GeometryFactory geometryFactory) {
        this.type = type;
        this.geometryFactory = geometryFactory;
    }

    /**
     * The length in bytes of the content of the geometry's record: its shape type and its coordinates.
     */
    public int getLength(Geometry geometry) {
        if (type == ShapeType.POINT) {
            return 20;
        } else if (type == ShapeType.MULTIPOINT) {
            return 40 + 16 * geometry.getNumPoints();
        }
        return 44 + 4 * parts(geometry).size() + 16 * geometry.getNumPoints();
    }

    public void write(ByteBuffer buffer, Geometry geometry) {
        buffer.putInt(type.id);
        if (type == ShapeType.POINT) {
            Coordinate coordinate = geometry.getCoordinate();
            buffer.putDouble(coordinate.x).putDouble(coordinate.y);
            return;
        }
        Envelope box = geometry.getEnvelopeInternal();
        buffer.putDouble(box.getMinX()).putDouble(box.getMinY()).putDouble(box.getMaxX()).putDouble(box.getMaxY());
        List<Coordinate[]> parts = parts(geometry);
        if (type != ShapeType.MULTIPOINT) {
            buffer.putInt(parts.size());
        }
        buffer.putInt(geometry.getNumPoints());
        int start = 0;
        for (Coordinate[] part : parts) {
            if (type != ShapeType.MULTIPOINT) {
                buffer.putInt(start);
            }
            start += part.length;
        }
        for (Coordinate[] part : parts) {
            for (Coordinate coordinate : part) {
                buffer.putDouble(coordinate.x).putDouble(coordinate.y);
            }
        }
    }

    /**
     * The geometry of a record's content that follows its shape type.
     */
    public Geometry read(ByteBuffer buffer) {
        if (type == ShapeType.POINT) {
            return geometryFactory.createPoint(new Coordinate(buffer.getDouble(), buffer.getDouble()));
        }
        buffer.position(buffer.position() + 32);
        int numParts = type == ShapeType.MULTIPOINT ? 1 : buffer.getInt();
        int numPoints = buffer.getInt();
        int[] starts = new int[numParts + 1];
        for (int i = 0; i < numParts && type != ShapeType.MULTIPOINT; i++) {
            starts[i] = buffer.getInt();
        }
        starts[numParts] = numPoints;
        Coordinate[] coordinates = new Coordinate[numPoints];
        for (int i = 0; i < numPoints; i++) {
            coordinates[i] = new Coordinate(buffer.getDouble(), buffer.getDouble());
        }
        if (type == ShapeType.MULTIPOINT) {
            return geometryFactory.createMultiPointFromCoords(coordinates);
        }
        List<Coordinate[]> parts = new ArrayList<>();
        for (int i = 0; i < numParts; i++) {
            parts.add(Arrays.copyOfRange(coordinates, starts[i], starts[i + 1]));
        }
        if (type == ShapeType.ARC) {
            return geometryFactory.createMultiLineString(
                    parts.stream().map(geometryFactory::createLineString).toArray(LineString[]::new));
        }
        return polygons(parts);
    }

    /**
     * The lines, or the rings of the polygons, of the geometry.
     */
    private static List<Coordinate[]> parts(Geometry geometry) {
        List<Coordinate[]> parts = new ArrayList<>();
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            if (part instanceof Polygon) {
                Polygon polygon = (Polygon) part;
                parts.add(oriented(polygon.getExteriorRing(), false));
                for (int hole = 0; hole < polygon.getNumInteriorRing(); hole++) {
                    parts.add(oriented(polygon.getInteriorRingN(hole), true));
                }
            } else {
                parts.add(part.getCoordinates());
            }
        }
        return parts;
    }

    private static Coordinate[] oriented(LineString ring, boolean anticlockwise) {
        Coordinate[] coordinates = ring.getCoordinates();
        if (Orientation.isCCW(coordinates) != anticlockwise) {
            coordinates = coordinates.clone();
            CoordinateArrays.reverse(coordinates);
        }
        return coordinates;
    }

    /**
     * Polygons of the rings: a clockwise ring is an outer ring, an anticlockwise one a hole of the first outer ring
     * around it, or else an outer ring itself.
     */
    private Geometry polygons(List<Coordinate[]> rings) {
        List<LinearRing> shells = new ArrayList<>();
        List<List<LinearRing>> holes = new ArrayList<>();
        List<LinearRing> anticlockwise = new ArrayList<>();
        for (Coordinate[] ring : rings) {
            if (Orientation.isCCW(ring)) {
                anticlockwise.add(geometryFactory.createLinearRing(ring));
            } else {
                shells.add(geometryFactory.createLinearRing(ring));
                holes.add(new ArrayList<>());
            }
        }
        for (LinearRing hole : anticlockwise) {
            int shell = 0;
            while (shell < shells.size()
                    && !PointLocation.isInRing(hole.getCoordinateN(0), shells.get(shell).getCoordinates())) {
                shell++;
            }
            if (shell == shells.size()) {
                shells.add(hole);
                holes.add(new ArrayList<>());
            } else {
                holes.get(shell).add(hole);
            }
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for (int i = 0; i < polygons.length; i++) {
            polygons[i] = geometryFactory.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
        }
        return geometryFactory.createMultiPolygon(polygons);
    }
}
