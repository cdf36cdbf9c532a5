package org.geotools.data.shapefile.shp;

import java.io.IOException;

/**
 * Stand-in for GeoTools' {@code ShapefileException}: a geometry or file that a shapefile can not hold or be read
 * from.
 */
public class ShapefileException extends IOException {

    public ShapefileException(String message) {
        super(message);
    }
}
