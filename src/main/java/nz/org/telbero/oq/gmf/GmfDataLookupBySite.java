/*
 * Answers lookups from a site id to a list of (eid, gmv) tuples for that site. The site index and
 * the GMF dataset are handed to GmfDataBySiteIdList, whose rows are converted lazily into tuples
 * whose layout is VALUE_STRUCT.
 */
package nz.org.telbero.oq.gmf;

import com.google.common.collect.Lists;

import lombok.AllArgsConstructor;
import lombok.Getter;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.lookup.LookupTable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.hdf5.H5Dataset;

/**
 * Looks up from SITE_ID to GmfData
 */
@AllArgsConstructor
public class GmfDataLookupBySite implements LookupTable {

    private static final Struct VALUE_STRUCT = Struct.of("eid", Types.INTEGER, "gmv", Types.FLOATING);

    @Getter
    private final Type keyType = Types.INTEGER;
    @Getter
    private final Type valueType = RSList.create(VALUE_STRUCT);
    private final SitecolGmfDataIndex index;
    private final H5Dataset gmfDataset;

    @Override
    public Object lookup(Object key) {
        // The key must be a Long, or the cast throws ClassCastException.
        Long siteId = (Long)key;
        // A site unknown to the index yields null, not an empty list.
        if (!index.hasSite(siteId)) {
            return null;
        }
        GmfDataBySiteIdList list = new GmfDataBySiteIdList(siteId, index, gmfDataset);
        // Guava's transform gives a view, so gmfDataToTuple runs again on every element access
        // rather than once up front.
        return Lists.transform(list, g-> gmfDataToTuple(g));

    }

    private Tuple gmfDataToTuple(GmfData gmfData) {
        // only the first gmv value is included in the tuple
        return Tuple.ofValues(VALUE_STRUCT, new Object[]{gmfData.eventId, Double.valueOf(gmfData.gmv[0])});
    }


}
