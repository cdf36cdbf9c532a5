package nz.org.telbero.oq.gmf;

import lombok.Data;

/**
 * Encapsulates a GMF data row.
 *
 *  Note that we use "public final" data.
 *  The fields are final
 */
@Data
public class GmfData {
    public final long eventId;
    public final long siteId;
    /**
     * Final fixes only the array reference; its elements can still change.
     */
    public final float[] gmv;

}
