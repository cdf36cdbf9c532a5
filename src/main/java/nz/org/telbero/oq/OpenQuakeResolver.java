/*
 * Turns a bookmark on an openquake HDF5 file into an engine dataset, choosing a nearest-site
 * coverage, a site relation or a lookup table by the bookmark's mode. Parameters carries the
 * dataset paths and lazily opens one H5File that every open method reuses. build dispatches on
 * mode to a builder, and each builder opens the datasets it needs and wraps them. The coverage
 * builder does not read sites right away: it prepares a row reader, an empty nearest-neighbour
 * index and a loader that fills the index, sharing a counter that numbers the sites.
 */
package nz.org.telbero.oq;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import hdf.hdf5lib.exceptions.HDF5Exception;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.data.BaseBookmarkResolver;
import nz.org.telbero.engine.data.BookmarkParameters;
import nz.org.telbero.engine.data.coverage.NearestNeighbourCoverage;
import nz.org.telbero.engine.function.ExpensiveResource;
import nz.org.telbero.engine.geo.NearestNeighbourIndex;
import nz.org.telbero.engine.lookup.LookupTable;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.types.Referenced;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.hdf5.H5CompoundMember;
import nz.org.telbero.hdf5.H5Dataset;
import nz.org.telbero.hdf5.H5DatasetPath;
import nz.org.telbero.hdf5.H5File;
import nz.org.telbero.hdf5.relation.H5Relation;
import nz.org.telbero.hdf5.types.H5CompoundType;
import nz.org.telbero.oq.events.EventMetadataLookup;
import nz.org.telbero.oq.gmf.GmfDataLookupBySite;
import nz.org.telbero.oq.gmf.SitecolGmfDataIndex;
import nz.org.telbero.oq.sitecol.SitecolRelation;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * Resolves bookmarks to datasets within an openquake HDF5 file, as a coverage, relation or lookup table
 * depending on the bookmark's mode.
 */
public class OpenQuakeResolver extends BaseBookmarkResolver<OpenQuakeResolver.Parameters> {

    /**
     * Passed as the final argument to H5Relation when the sitecol rows are read for the coverage.
     */
    private static final int CURSOR_PAGE_SIZE_MB = 4;

    /**
     * Supported datasets from openquake files, specified in the bookmark's mode.
     */
    public enum DatasetMode {
        /**
         * Each constant records the class of result its builder returns, which getDataType
         * reports.
         */
        COVERAGE_SITE_IDS(TypedCoverage.class),
        RELATION_SITE_IDS(Relation.class),
        LOOKUP_GMV_BY_SITE(LookupTable.class),
        LOOKUP_EVENT_METADATA(LookupTable.class);

        @Getter
        private final Class<?> dataType;

        private DatasetMode(Class<?> dataType) {
            this.dataType = dataType;
        }
    }

    /**
     * Parameters structure for openquake live bookmark
     */
    public static class Parameters extends BookmarkParameters {

        /**
         * Dataset paths inside the HDF5 file; each is parsed by H5DatasetPath whenever the
         * matching open method is called.
         */
        @ParameterField 
        public String sitecolDataset = "/sitecol";

        @ParameterField 
        public String gmfIndicesDatasetPath = "/gmf_data/indices";

        @ParameterField 
        public String gmfDataDatasetPath = "/gmf_data/data";

        @ParameterField
        public String eventsDatasetPath = "/events";

        @ParameterField 
        public String rupturesDatasetPath = "/ruptures";


        
        /**
         * How to interpret bookmark data.
         */
        @ParameterField
        public DatasetMode mode = DatasetMode.COVERAGE_SITE_IDS;

        /**
         * Source coordinate reference system.
         */
        @ParameterField(defaultValue = "EPSG:4326")
        public CoordinateReferenceSystem sourceCrs;

        /**
         * Set lazily within {@link #getH5File()} to avoid opening
         * file multiple times.
         */
        public H5File h5File;

        /**
         * Max distance between a query point and a dataset site (lon/lat) in metres.
         */
        @ParameterField
        public double maxSiteDistanceMetres = 10000.0;

        /**
         * Get (and open) the H5 file.
         */
        public H5File getH5File() {
            // The first call opens the file and later calls return the same handle, so all
            // datasets opened through one Parameters share it.
            if (this.h5File == null) {
                this.h5File = new H5File(this.validatedFile.get().toPath());
            }
            return this.h5File;
        }

        /**
         * @return the expected data type of this dataset, according to mode
         */
        public Class<?> getDataType() {
            // For example, LOOKUP_EVENT_METADATA gives LookupTable.class.
            return mode.dataType;
        }

        /**
         * Each open method parses its path again and opens a new dataset on the shared file, so
         * calling one twice opens the dataset twice.
         */
        public H5Dataset openSitecolDataset(){
            return getH5File().openDataset(H5DatasetPath.parse(this.sitecolDataset));
        }

        public H5Dataset openGmfIndicesDataset(){
            return getH5File().openDataset(H5DatasetPath.parse(gmfIndicesDatasetPath));
        }

        public H5Dataset openGmfDataDataset(){
            return getH5File().openDataset(H5DatasetPath.parse(gmfDataDatasetPath));
        }

        public H5Dataset openEventsDataset(){
            return getH5File().openDataset(H5DatasetPath.parse(eventsDatasetPath));
        }

        public H5Dataset openRupturesDataset(){
            return getH5File().openDataset(H5DatasetPath.parse(rupturesDatasetPath));
        }
    }

    /**
     * Map of file extensions to format.
     */
    @Getter
    private final Map<String, String> extensionsToFormats = ImmutableMap.of("hdf5", "openquake");

    public OpenQuakeResolver(Engine engine) {
        super(engine);
    }

    /**
     * Dispatches on mode; the default branch is reached only if a mode is added without a case
     * here. A file that is not HDF5, or a dataset path that is not in it, is a problem.
     */
    @Override
    protected ResultOrProblems<?> build(Parameters parameters) {
        try {
            switch (parameters.mode) {
            case COVERAGE_SITE_IDS:
                return buildCoverageAllEvents(parameters);
            case RELATION_SITE_IDS:
                return buildRelationSiteIds(parameters);
            case LOOKUP_GMV_BY_SITE:
                return buildLookupGmvBySite(parameters);
            case LOOKUP_EVENT_METADATA:
                return buildLookupEventMetadata(parameters);
            default:
                // This exception is not an HDF5Exception, so the catch below lets it propagate
                // instead of turning it into a problem.
                throw new UnsupportedOperationException(parameters.mode.toString());
            }
        } catch (HDF5Exception e) {
            return ResultOrProblems.failed(Problems.caught(e));
        }
    }

    /**
     * The event lookup needs both datasets: events give an event's rupture id, and ruptures give
     * that rupture's metadata.
     */
    private ResultOrProblems<LookupTable> buildLookupEventMetadata(Parameters parameters) {
        H5Dataset eventsDataset = parameters.openEventsDataset();
        H5Dataset rupturesDataset = parameters.openRupturesDataset();
        return ResultOrProblems.of(new EventMetadataLookup(eventsDataset, rupturesDataset));
    }

    private ResultOrProblems<LookupTable> buildLookupGmvBySite(Parameters parameters) {
        // The gmf indices dataset is wrapped in a site index, and the gmf data dataset is read
        // through that index.
        SitecolGmfDataIndex gmfDataIndex = new SitecolGmfDataIndex(parameters.openGmfIndicesDataset());
        H5Dataset gmfDataset = parameters.openGmfDataDataset();
        return ResultOrProblems.of(new GmfDataLookupBySite(gmfDataIndex, gmfDataset));
    }

    private ResultOrProblems<Relation> buildRelationSiteIds(Parameters parameters) {

        // The relation needs the source CRS and the project's SRID set to build its geometries.
        return ResultOrProblems.of(new SitecolRelation(parameters.openSitecolDataset(),
                                                       parameters.sourceCrs, 
                                                       parameters.getRealizationContext().getProject().getSridSet()));
    }

    protected ResultOrProblems<NearestNeighbourCoverage> buildCoverageAllEvents(Parameters parameters) {

        // Zero and negative distances are rejected before any dataset is opened; the default
        // 10000.0 passes the greater-than-zero range, while 0.0 fails.
        if (parameters.maxSiteDistanceMetres <= 0) {
            return ResultOrProblems.failed(
                    GeneralProblems.get().valueOutOfRange("max-site-distance-metres", parameters.maxSiteDistanceMetres,
                            Range.greaterThan(0.0)));
        }
        
        // sid is not read from the file; it is the row's position as counted by indexGenerator
        // below, from 0 on each reading.
        Struct siteType = Struct.of("point", Referenced.of(Types.POINT, parameters.sourceCrs), "sid", Types.INTEGER);

        CoordinateReferenceSystem crs = parameters.sourceCrs;
        // Every site point created in the row reader below uses this factory for the source CRS.
        GeometryFactory gm = parameters.getProject().getSridSet().getGeometryFactory(crs);

        H5Dataset siteDataset = parameters.openSitecolDataset();

        // The cast requires sitecol to be a compound type; otherwise a ClassCastException is
        // thrown, and it is not caught as an HDF5Exception.
        H5CompoundType siteDataType = (H5CompoundType)siteDataset.getDataType();
        // Members are looked up once here and reused for every row the cursor reads.
        H5CompoundMember lonMember = siteDataType.findMember("lon");
        H5CompoundMember latMember = siteDataType.findMember("lat");
        
        // Shared by the row reader, which takes the next sid from it, and by the index loader,
        // which resets it before each scan.
        AtomicLong indexGenerator = new AtomicLong(0);
        H5Relation siteRelation = new H5Relation(siteDataset, siteType, 
                                                 cursor -> {
                        // peek reads the named member from the cursor's current row; the values
                        // are used as Numbers.
                        Number lon = (Number)cursor.peek(lonMember);
                        Number lat = (Number)cursor.peek(latMember);                         
                        // Both values are narrowed to float, and getAndIncrement gives the first
                        // row read sid 0, the next 1, and so on.
                        return Tuple.ofValues(siteType, new Object[] {gm.createPoint(new Coordinate(lat.floatValue(), lon.floatValue())), 
                                                                                     indexGenerator.getAndIncrement()});
                },
                CURSOR_PAGE_SIZE_MB);

        // The index matches on the point member, and a query point further than
        // maxSiteDistanceMetres from every site finds no match; it stays empty until the loader
        // runs.
        NearestNeighbourIndex index = NearestNeighbourIndex.metricMaxDistance(siteType.getMember("point").get(), 
                                                                              parameters.getProject().getSridSet(), 
                                                                              crs,
                                                                              parameters.maxSiteDistanceMetres);

        // Building the index is deferred to this supplier, keyed by the bookmark location, so no
        // site is read while build runs.
        ExpensiveResource<NearestNeighbourIndex> resource = new ExpensiveResource<>(parameters.getProject().getProblemSink(),
                                                                                    "sitecol-" + parameters.getLocation().toString(),
                                                                                    () -> {
                                                                                                // Without this reset a second scan would continue
                                                                                                // the count: with three sites, the sids would be 3,
                                                                                                // 4, 5 instead of 0, 1, 2.
                                                                                                indexGenerator.set(0);
                                                                                                // Every site tuple goes into the single index
                                                                                                // created above, and that same instance is returned.
                                                                                                siteRelation.iterator().forEachRemaining(t -> index.insert(t));
                                                                                                return index;
                                                                                    });
        
        
        // The coverage is given the deferred index, the site struct, the CRS and the SRID set, so
        // the sites are only read when the index is first needed.
        return ResultOrProblems.of(new NearestNeighbourCoverage(resource, siteType, crs, parameters.getProject().getSridSet()));

    }

}
