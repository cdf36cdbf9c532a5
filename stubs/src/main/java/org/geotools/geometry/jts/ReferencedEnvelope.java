package org.geotools.geometry.jts;

import lombok.Getter;

import org.locationtech.jts.geom.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Stand-in for GeoTools' {@code ReferencedEnvelope}: a JTS envelope with the reference system of its coordinates.
 */
public class ReferencedEnvelope extends Envelope {

    @Getter private final CoordinateReferenceSystem coordinateReferenceSystem;

    /**
     * The envelope of the first axis from x1 to x2 and of the second from y1 to y2.
     */
    public ReferencedEnvelope(double x1, double x2, double y1, double y2, CoordinateReferenceSystem crs) {
        super(x1, x2, y1, y2);
        this.coordinateReferenceSystem = crs;
    }
}
