package org.geotools.data.shapefile.dbf;

import java.io.IOException;

/**
 * Stand-in for GeoTools' {@code DbaseFileException}: a column or value that a dBase (.dbf) file can not hold.
 */
public class DbaseFileException extends IOException {

    public DbaseFileException(String message) {
        super(message);
    }
}
