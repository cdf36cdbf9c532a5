/*
 * Lombok value type pairing float latitude and longitude with a long site id.
 */
package nz.org.telbero.oq.sitecol;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.locationtech.jts.geom.Coordinate;

@Value
@NonFinal
@AllArgsConstructor
public class Site {

    public Coordinate getCoordinate() {
        return new Coordinate(latitude, longitude);
    }

    /**
     * Stores coordinate x as latitude and y as longitude, narrowed to float; getCoordinate puts
     * them back on the same axes.
     */
    public Site(Coordinate coordinate, long siteId) {
        latitude = (float) coordinate.getX();
        longitude = (float) coordinate.getY();
        this.siteId = siteId;
    }

    public float latitude;
    public float longitude;
    public long siteId;
}
