package org.geotools.data.shapefile.shp;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Stand-in for GeoTools' {@code JTSUtilities}: the shape types of JTS geometries.
 */
public final class JTSUtilities {

    private JTSUtilities() {
    }

    /**
     * 3 when a coordinate has a z, else 2.
     */
    public static int guessCoorinateDims(Coordinate[] coordinates) {
        for (Coordinate coordinate : coordinates) {
            if (!Double.isNaN(coordinate.getZ())) {
                return 3;
            }
        }
        return 2;
    }

    /**
     * The shape type of the geometry, whose z values, if any, shapefiles of these types leave out.
     */
    public static ShapeType getShapeType(Geometry geometry, int dimensions) throws ShapefileException {
        ShapeType type = getShapeType(geometry.getClass());
        if (type == ShapeType.UNDEFINED) {
            throw new ShapefileException("A shapefile can not hold a " + geometry.getGeometryType());
        }
        return type;
    }

    /**
     * The shape type of geometries of the JTS class, {@link ShapeType#UNDEFINED} for classes of several.
     */
    public static ShapeType getShapeType(Class<?> geometryClass) throws ShapefileException {
        if (Point.class.isAssignableFrom(geometryClass)) {
            return ShapeType.POINT;
        } else if (MultiPoint.class.isAssignableFrom(geometryClass)) {
            return ShapeType.MULTIPOINT;
        } else if (LineString.class.isAssignableFrom(geometryClass)
                || MultiLineString.class.isAssignableFrom(geometryClass)) {
            return ShapeType.ARC;
        } else if (Polygon.class.isAssignableFrom(geometryClass) || MultiPolygon.class.isAssignableFrom(geometryClass)) {
            return ShapeType.POLYGON;
        }
        return ShapeType.UNDEFINED;
    }
}
