/*
 * Presents the site collection as a relation of (siteid, location) tuples, reading lon and lat
 * columns from the sitecol dataset and turning each site into a point. The public constructor
 * derives the row type and geometry factory from one CRS. The fields-based constructor serves
 * clone, carrying over the dataset and factory.
 */
package nz.org.telbero.oq.sitecol;

import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.relation.BaseRelation;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.types.Referenced;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.hdf5.H5Dataset;

import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * Site collection data, in the form of a relation.
 *
 * Cloning uses the copy constructor, so the new relation shares the same
 * sitecol dataset and geometry factory as the original relation
 */
public class SitecolRelation  extends BaseRelation {

    private final H5Dataset sitecolDataset;
    private final GeometryFactory gf;

    /**
     * Constructor that uses data from sitecolDataset for reading
     */
    public SitecolRelation(H5Dataset sitecolDataset, CoordinateReferenceSystem crs, SRIDSet sridSet) {
      // buildType is static because it must run in the super call, before this instance's fields
      // are assigned.
      super(buildType(crs));
      this.sitecolDataset = sitecolDataset;
      // The factory is taken for the same CRS that buildType puts on the location field, so the
      // points it makes agree with the declared type.
      this.gf =  sridSet.getGeometryFactory(crs);
    }

    @Override
    public String getSourceInformation() {
        return sitecolDataset.toString();
    }

    private static Struct buildType(CoordinateReferenceSystem crs) {
        return Struct.of("siteid",Types.INTEGER, "location", Referenced.of(Types.POINT, crs));
    }

    public SitecolRelation(BaseRelation.Fields fields, H5Dataset sitecolDataset, GeometryFactory gf) {
        super(fields);
        this.sitecolDataset = sitecolDataset;
        this.gf = gf;
    }

    @Override
    protected TupleIterator rawIterator() {
        // Sites are mapped to tuples one at a time as the iterator advances, so the whole
        // collection is never held in memory.
        return TupleIterator.wrappedAndMapped(new SitecolIterator(sitecolDataset, "lon", "lat"), this::siteToTuple);
    }

    private Tuple siteToTuple(Site site) {
        // The value order, site id then point, must match the field order declared in buildType.
        return Tuple.ofValues(this.getRawType(), new Object[]{ site.siteId,  gf.createPoint(site.getCoordinate())});
    }

    @Override
    protected BaseRelation clone(BaseRelation.Fields fields) {
        return new SitecolRelation(fields, this.sitecolDataset, this.gf);
    }

}
