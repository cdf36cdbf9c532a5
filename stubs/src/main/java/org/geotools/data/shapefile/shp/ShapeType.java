package org.geotools.data.shapefile.shp;

import org.locationtech.jts.geom.GeometryFactory;

/**
 * Stand-in for GeoTools' {@code ShapeType}: the two-dimensional kinds of shape that a shapefile holds, by their codes
 * in the file.  {@link #UNDEFINED} is the null shape's code, of files whose kind is not known.
 */
public enum ShapeType {
    UNDEFINED(0), POINT(1), ARC(3), POLYGON(5), MULTIPOINT(8);

    public final int id;

    ShapeType(int id) {
        this.id = id;
    }

    /**
     * The handler of shapes of this kind, which reads geometries with the factory; none for {@link #UNDEFINED}.
     */
    public ShapeHandler getShapeHandler(GeometryFactory geometryFactory) {
        return this == UNDEFINED ? null : new ShapeHandler(this, geometryFactory);
    }

    public static ShapeType forId(int id) throws ShapefileException {
        for (ShapeType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new ShapefileException("Shape type " + id + " is not supported");
    }
}
