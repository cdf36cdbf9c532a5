package org.geotools.data;

import java.math.BigDecimal;
import java.util.Date;

import org.geotools.data.shapefile.dbf.DbaseFileException;
import org.geotools.data.shapefile.dbf.DbaseFileHeader;

/**
 * Stand-in for GeoTools' shapefile column mapping: the dBase column of values of a Java class.
 */
public final class ShapefileWriting {

    private ShapefileWriting() {
    }

    /**
     * Adds the column for values of the class: text C(254), whole numbers N(19), other numbers N(24, 15), booleans L,
     * dates D; anything else is text.
     *
     * @return whether values of the class are written as their text
     */
    public static boolean addDbfHeader(Class<?> colType, String name, DbaseFileHeader header)
            throws DbaseFileException {
        if (colType == Long.class || colType == Integer.class || colType == Short.class || colType == Byte.class) {
            header.addColumn(name, 'N', 19, 0);
        } else if (colType == Double.class || colType == Float.class || colType == BigDecimal.class) {
            header.addColumn(name, 'N', 24, 15);
        } else if (colType == Boolean.class) {
            header.addColumn(name, 'L', 1, 0);
        } else if (Date.class.isAssignableFrom(colType)) {
            header.addColumn(name, 'D', 8, 0);
        } else {
            header.addColumn(name, 'C', 254, 0);
            return colType != String.class;
        }
        return false;
    }
}
