package org.geotools.referencing.wkt;

import org.apache.sis.io.wkt.Convention;
import org.apache.sis.io.wkt.WKTFormat;

/**
 * Stand-in for GeoTools' {@code Formattable}: objects that give their Well Known Text. Here the text is WKT 1 in the
 * form that .prj files use, written by Apache SIS.
 */
public interface Formattable {

    /**
     * The object as WKT 1, each nested element indented by the given number of spaces.
     */
    default String toWKT(int indentation) {
        WKTFormat format = new WKTFormat(null, null);
        format.setConvention(Convention.WKT1_COMMON_UNITS);
        format.setIndentation(indentation);
        return format.format(this);
    }
}
