/*
 * Walks a sitecol dataset row by row with one cursor. It reads the named longitude and latitude
 * members of each row into a Site whose id is the row's position, counted from 0.
 */
package nz.org.telbero.oq.sitecol;

import java.util.Iterator;

import nz.org.telbero.hdf5.H5CompoundMember;
import nz.org.telbero.hdf5.H5Dataset;
import nz.org.telbero.hdf5.cursor.H5FixedSizeCursor;
import nz.org.telbero.hdf5.types.H5CompoundType;

/**
 * The sites of a sitecol dataset in row order, each row's index being its site id.
 */
public class SitecolIterator implements Iterator<Site> {

    private final H5FixedSizeCursor cursor;
    private final H5CompoundMember lonMember;
    private final H5CompoundMember latMember;
    private long siteId = 0;

    public SitecolIterator(H5Dataset sitecolDataset, String lonMember, String latMember) {
        H5CompoundType siteType = (H5CompoundType) sitecolDataset.getDataType();
        this.lonMember = siteType.findMember(lonMember);
        this.latMember = siteType.findMember(latMember);
        this.cursor = (H5FixedSizeCursor) sitecolDataset.openCursor();
    }

    @Override
    public boolean hasNext() {
        return cursor.hasNext();
    }

    @Override
    public Site next() {
        // Peek reads the current row without moving the cursor, and the cursor is skipped only
        // after both members are read, so row n always yields site id n.
        Site site = new Site(((Number) cursor.peek(latMember)).floatValue(),
                             ((Number) cursor.peek(lonMember)).floatValue(), siteId++);
        cursor.skip();
        return site;
    }
}
