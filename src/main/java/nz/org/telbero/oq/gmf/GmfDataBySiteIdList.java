/*
 * Presents one site's run of rows in the gmf data dataset as a read-only list. The index gives the
 * run's first row and its end, and each get moves a cursor to the row and builds a GmfData from
 * its eid, sid and gmv members. All calls share the one cursor, so gets are serialised.
 */
package nz.org.telbero.oq.gmf;

import java.util.AbstractList;
import java.util.List;

import nz.org.telbero.hdf5.H5CompoundMember;
import nz.org.telbero.hdf5.H5Dataset;
import nz.org.telbero.hdf5.cursor.H5FixedSizeCursor;
import nz.org.telbero.hdf5.types.H5CompoundType;

/**
 * The ground motions of one site, read from its rows of the gmf data dataset ({@code eid}, {@code sid} and the
 * {@code gmv} array of each row) as they are asked for.
 */
public class GmfDataBySiteIdList extends AbstractList<GmfData> {

    private final long start;
    private final int size;
    private final H5FixedSizeCursor cursor;
    private final H5CompoundMember eventIdMember;
    private final H5CompoundMember siteIdMember;
    private final H5CompoundMember gmvMember;

    public GmfDataBySiteIdList(long siteId, SitecolGmfDataIndex index, H5Dataset gmfDataset) {
        this.start = index.getStart(siteId);
        // The run is [start, stop): start 10 and stop 13 give size 3, and list indices 0 to 2 read
        // rows 10 to 12.
        this.size = (int) (index.getStop(siteId) - start);
        H5CompoundType rowType = (H5CompoundType) gmfDataset.getDataType();
        this.eventIdMember = rowType.findMember("eid");
        this.siteIdMember = rowType.findMember("sid");
        this.gmvMember = rowType.findMember("gmv");
        this.cursor = (H5FixedSizeCursor) gmfDataset.openCursor();
    }

    @Override
    public synchronized GmfData get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index);
        }
        cursor.setCurrentIndex(start + index);
        List<?> values = (List<?>) cursor.peek(gmvMember);
        // Each gmv element arrives as a Number and is narrowed to float.
        float[] gmv = new float[values.size()];
        for (int i = 0; i < gmv.length; i++) {
            gmv[i] = ((Number) values.get(i)).floatValue();
        }
        return new GmfData(((Number) cursor.peek(eventIdMember)).longValue(),
                           ((Number) cursor.peek(siteIdMember)).longValue(), gmv);
    }

    @Override
    public int size() {
        return size;
    }
}
