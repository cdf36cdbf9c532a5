package org.geotools.referencing.crs;

import org.geotools.referencing.wkt.Formattable;
import org.opengis.referencing.crs.ProjectedCRS;

/**
 * Stand-in for GeoTools' {@code DefaultProjectedCRS}: an Apache SIS projected reference system that is
 * {@link Formattable}.
 */
public class DefaultProjectedCRS extends org.apache.sis.referencing.crs.DefaultProjectedCRS implements Formattable {

    public DefaultProjectedCRS(ProjectedCRS crs) {
        super(crs);
    }
}
