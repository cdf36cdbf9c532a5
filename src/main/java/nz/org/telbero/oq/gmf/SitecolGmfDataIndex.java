package nz.org.telbero.oq.gmf;

import nz.org.telbero.hdf5.H5Dataset;

/**
 * Where each site's rows lie in the gmf data dataset: the indices dataset holds a (start, stop) pair of row numbers
 * for each site id, stop not included.
 */
public class SitecolGmfDataIndex {

    private final double[] startsAndStops;

    public SitecolGmfDataIndex(H5Dataset indicesDataset) {
        this.startsAndStops = indicesDataset.getElementsAsDouble();
    }

    /**
     * Whether the indices dataset has a pair for the site id.
     */
    public boolean hasSite(long siteId) {
        return siteId >= 0 && siteId * 2 < startsAndStops.length;
    }

    public long getStart(long siteId) {
        return (long) startsAndStops[(int) siteId * 2];
    }

    public long getStop(long siteId) {
        return (long) startsAndStops[(int) siteId * 2 + 1];
    }
}
