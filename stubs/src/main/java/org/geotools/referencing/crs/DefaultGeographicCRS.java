package org.geotools.referencing.crs;

import org.apache.sis.referencing.CommonCRS;
import org.geotools.referencing.wkt.Formattable;
import org.opengis.referencing.crs.GeographicCRS;

/**
 * Stand-in for GeoTools' {@code DefaultGeographicCRS}: an Apache SIS geographic reference system that is
 * {@link Formattable}.
 */
public class DefaultGeographicCRS extends org.apache.sis.referencing.crs.DefaultGeographicCRS implements Formattable {

    /**
     * WGS 84 with longitude first, then latitude.
     */
    public static final DefaultGeographicCRS WGS84 = new DefaultGeographicCRS(CommonCRS.WGS84.normalizedGeographic());

    public DefaultGeographicCRS(GeographicCRS crs) {
        super(crs);
    }
}
