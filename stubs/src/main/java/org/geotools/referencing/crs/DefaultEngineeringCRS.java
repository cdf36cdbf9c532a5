package org.geotools.referencing.crs;

import org.geotools.referencing.wkt.Formattable;
import org.opengis.referencing.crs.EngineeringCRS;

/**
 * Stand-in for GeoTools' {@code DefaultEngineeringCRS}: an Apache SIS engineering (local) reference system that is
 * {@link Formattable}.
 */
public class DefaultEngineeringCRS extends org.apache.sis.referencing.crs.DefaultEngineeringCRS
        implements Formattable {

    public DefaultEngineeringCRS(EngineeringCRS crs) {
        super(crs);
    }
}
