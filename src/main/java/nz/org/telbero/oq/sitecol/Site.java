/*
 * Holds one site's id and two float axis values, converting to and from a JTS Coordinate; Lombok
 * generates equality, hashing and toString over all three fields.
 */
package nz.org.telbero.oq.sitecol;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.locationtech.jts.geom.Coordinate;

/**
 * Site information required in processing
 */

@ToString
@EqualsAndHashCode
public class Site {
    public final float latitude;
    public final float longitude;
    public final long siteId;

    /**
     * Builds a new Coordinate on each call, with latitude as x and longitude as y, matching how
     * the Coordinate constructor stores them.
     */
    public Coordinate getCoordinate() {
        return new Coordinate(latitude, longitude);
    }

    public Site(Coordinate coordinate, long siteId) {
        // Narrowing double to float means values round-tripped through getCoordinate may differ
        // slightly from the input.
        this.latitude = (float)coordinate.getX();
        this.longitude = (float)coordinate.getY();
        this.siteId = siteId;
    }

    public Site(float latitude, float longitude, long siteId) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.siteId = siteId;
    }

    public float getLatitude() {
        return this.latitude;
    }

    public float getLongitude() {
        return this.longitude;
    }

    public long getSiteId() {
        return this.siteId;
    }
}
