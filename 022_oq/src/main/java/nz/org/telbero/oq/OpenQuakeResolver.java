/*
 * Turns an HDF5 bookmark into one of four data sources, chosen by the mode parameter: a
 * nearest-neighbour coverage of sites, a relation of sites, a lookup keyed by site, or an event
 * metadata lookup. The nested Parameters class holds the dataset paths, the CRS and the distance
 * limit, and it creates one H5File lazily that every dataset opener shares. build dispatches on
 * the mode, and each builder opens the datasets it needs through Parameters and wraps the result
 * in ResultOrProblems. The coverage builder passes the loading of all sites into a spatial index
 * to an ExpensiveResource as a supplier.
 */
package nz.org.telbero.oq;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.data.BaseBookmarkResolver;
import nz.org.telbero.engine.data.BookmarkParameters;
import nz.org.telbero.engine.data.coverage.NearestNeighbourCoverage;
import nz.org.telbero.engine.function.ExpensiveResource;
import nz.org.telbero.engine.geo.GeometryUtils;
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
import nz.org.telbero.problem.ResultOrProblems;

import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

public class OpenQuakeResolver extends BaseBookmarkResolver<OpenQuakeResolver.Parameters> {

    /**
     * Page size in megabytes that H5Relation uses when reading sitecol rows.
     */
    private static final int CURSOR_PAGE_SIZE_MB = 4;

    /**
     * Maps the "hdf5" file extension to the "openquake" format name; getExtensionsToFormats
     * returns this immutable map.
     */
    private final Map<String, String> extensionsToFormats = ImmutableMap.of("hdf5", "openquake");

    public OpenQuakeResolver(Engine engine) {
        super(engine);
    }

    @Override
    protected ResultOrProblems build(Parameters parameters) {
        // Every DatasetMode constant has a case here, so the default branch is reached only by a
        // constant added later; a null mode throws NullPointerException at the switch.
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
                throw new UnsupportedOperationException(parameters.mode.toString());
        }
    }

    /**
     * The lookup needs both the events and the ruptures datasets, and both are opened from the
     * same cached H5File.
     */
    private ResultOrProblems<LookupTable> buildLookupEventMetadata(Parameters parameters) {
        H5Dataset eventsDataset = parameters.openEventsDataset();
        H5Dataset rupturesDataset = parameters.openRupturesDataset();
        return ResultOrProblems.of(new EventMetadataLookup(eventsDataset, rupturesDataset));
    }

    /**
     * The indices dataset is wrapped in a SitecolGmfDataIndex and passed to the lookup together
     * with the separately opened data dataset.
     */
    private ResultOrProblems<LookupTable> buildLookupGmvBySite(Parameters parameters) {
        SitecolGmfDataIndex gmfDataIndex = new SitecolGmfDataIndex(parameters.openGmfIndicesDataset());
        H5Dataset gmfDataset = parameters.openGmfDataDataset();
        return ResultOrProblems.of(new GmfDataLookupBySite(gmfDataIndex, gmfDataset));
    }

    /**
     * Reads the sitecol dataset using the configured source CRS and the SRID set of the
     * realization context's project.
     */
    private ResultOrProblems<Relation> buildRelationSiteIds(Parameters parameters) {
        return ResultOrProblems.of(new SitecolRelation(
            parameters.openSitecolDataset(),
            parameters.sourceCrs,
            parameters.getRealizationContext().getProject().getSridSet()
        ));
    }

    /**
     * Checks the distance limit, maps each sitecol row to a point plus sid, and wraps a
     * nearest-neighbour index over those points in a coverage whose index is filled only inside
     * the resource supplier.
     */
    protected ResultOrProblems<NearestNeighbourCoverage> buildCoverageAllEvents(Parameters parameters) {

        // A zero or negative limit fails with a range problem before any dataset is opened; for
        // example, 0 is reported against the range greater than 0.
        if (parameters.maxSiteDistanceMetres <= 0)
            return ResultOrProblems.failed(
                GeneralProblems.get().valueOutOfRange(
                    "max-site-distance-metres",
                    parameters.maxSiteDistanceMetres,
                    Range.greaterThan(0d)
                )
            );

        Struct siteType = Struct.of("point", Referenced.of(Types.POINT, parameters.sourceCrs), "sid", Types.INTEGER);
        CoordinateReferenceSystem crs = parameters.sourceCrs;
        GeometryFactory gm = parameters.getProject().getSridSet().getGeometryFactory(crs);
        H5Dataset siteDataset = parameters.openSitecolDataset();
        // The cast requires sitecol to be a compound type, and the lon and lat members are found
        // by name.
        H5CompoundType siteDataType = (H5CompoundType) siteDataset.getDataType();
        H5CompoundMember lonMember = siteDataType.findMember("lon");
        H5CompoundMember latMember = siteDataType.findMember("lat");
        // site ids are the row index within the sitecol dataset
        AtomicLong indexGenerator = new AtomicLong(0L);
        // Each row's sid comes from a counter that is incremented once per mapped row and never
        // reset, so ids follow read order only within a single pass over the relation.
        H5Relation siteRelation = new H5Relation(
            siteDataset,
            siteType,
            cursor -> {
                Number lon = (Number) cursor.peek(lonMember);
                Number lat = (Number) cursor.peek(latMember);
                // The point is built with x set to latitude and y set to longitude, both read as
                // floats; the first row read gets sid 0 and the next gets sid 1.
                return Tuple.ofValues(siteType, gm.createPoint(new Coordinate(lat.floatValue(), lon.floatValue())), indexGenerator.getAndIncrement());
            },
            CURSOR_PAGE_SIZE_MB
        );
        // The index is keyed on the point member, and its search limit is the metre distance
        // converted to units of the source CRS.
        NearestNeighbourIndex index = new NearestNeighbourIndex(
            siteType.getMember("point").get(),
            GeometryUtils.toCrsUnits(parameters.maxSiteDistanceMetres, crs)
        );
        // The resource is named "sitecol-" plus the bookmark location; its supplier inserts every
        // site tuple into the index and returns that same index instance.
        ExpensiveResource<NearestNeighbourIndex> resource = new ExpensiveResource(
            parameters.getProject().getProblemSink(),
            "sitecol-" + parameters.getLocation().toString(),
            () -> {
                siteRelation.iterator().forEachRemaining(t -> index.insert(t));

                return index;
            }
        );

        return ResultOrProblems.of(new NearestNeighbourCoverage(resource, siteType, crs, parameters.getProject().getSridSet()));
    }

    public Map<String, String> getExtensionsToFormats() {
        return extensionsToFormats;
    }

    /**
     * Each mode records the kind of object its builder produces; Parameters.getDataType exposes it
     * for the selected mode.
     */
    public enum DatasetMode {
        COVERAGE_SITE_IDS(TypedCoverage.class),
        RELATION_SITE_IDS(Relation.class),
        LOOKUP_GMV_BY_SITE(LookupTable.class),
        LOOKUP_EVENT_METADATA(LookupTable.class);

        private final Class<?> dataType;

        DatasetMode(Class<?> dataType) {
            this.dataType = dataType;
        }

        public Class<?> getDataType() {
            return dataType;
        }
    }

    /**
     * Fields marked ParameterField are bound from bookmark parameters, and each dataset path is
     * parsed on every call to its opener.
     */
    public static class Parameters extends BookmarkParameters {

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

        @ParameterField
        public DatasetMode mode = DatasetMode.COVERAGE_SITE_IDS;

        @ParameterField(
            defaultValue = "EPSG:4326"
        )
        public CoordinateReferenceSystem sourceCrs;

        /**
         * This field is not a bound parameter; getH5File fills it on first use and reuses it
         * afterwards.
         */
        public H5File h5File;

        @ParameterField
        public double maxSiteDistanceMetres = 10000;

        /**
         * Opens the file from the validated bookmark file only when the cache is null, so every
         * dataset opener shares one H5File; the check is not synchronized.
         */
        public H5File getH5File() {
            if (h5File == null) {
                h5File = new H5File(validatedFile.get().toPath());
            }

            return h5File;
        }

        public Class<?> getDataType() {
            return mode.dataType;
        }

        public H5Dataset openSitecolDataset() {
            return getH5File().openDataset(H5DatasetPath.parse(sitecolDataset));
        }

        public H5Dataset openGmfIndicesDataset() {
            return getH5File().openDataset(H5DatasetPath.parse(gmfIndicesDatasetPath));
        }

        public H5Dataset openGmfDataDataset() {
            return getH5File().openDataset(H5DatasetPath.parse(gmfDataDatasetPath));
        }

        public H5Dataset openEventsDataset() {
            return getH5File().openDataset(H5DatasetPath.parse(eventsDatasetPath));
        }

        public H5Dataset openRupturesDataset() {
            return getH5File().openDataset(H5DatasetPath.parse(rupturesDatasetPath));
        }
    }
}
