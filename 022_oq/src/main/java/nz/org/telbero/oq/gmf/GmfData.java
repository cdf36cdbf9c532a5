/*
 * Lombok value class holding an event id, a site id and a float array whose contents remain
 * mutable.
 */
package nz.org.telbero.oq.gmf;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class GmfData {

    public long eventId;
    public long siteId;
    public float[] gmv;

}
