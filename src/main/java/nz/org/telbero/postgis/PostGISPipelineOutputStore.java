/*
 * Writes pipeline results into tables of a PostGIS database addressed by a postgis: URI. create
 * validates the location into connection options, opens one trial connection, then wraps a
 * PGSimpleDataSource in an output container. That container holds one JDBC adaptor and asks it for
 * a writer per sink, wrapping each in a SaveSink. The adaptor maps each flattened struct member to
 * a SQL column type and a value converter, writing geometries as extended WKB tagged with an SRID
 * found in, or added to, spatial_ref_sys. A user-chosen format is ignored with a warning, both
 * when the store is created and when each sink is created.
 */
package nz.org.telbero.postgis;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.sql.DataSource;

import lombok.NonNull;

import nz.org.telbero.engine.GeometryProblems;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.defaults.data.jdbc.BaseJdbcOutputStore;
import nz.org.telbero.engine.output.AxisSwapper;
import nz.org.telbero.engine.output.BasePipelineOutputContainer;
import nz.org.telbero.engine.output.Format;
import nz.org.telbero.engine.output.OutputProblems;
import nz.org.telbero.engine.output.PipelineOutputContainer;
import nz.org.telbero.engine.output.PipelineOutputOptions;
import nz.org.telbero.engine.output.PipelineOutputStore;
import nz.org.telbero.engine.output.SinkParameters;
import nz.org.telbero.engine.output.StructFlattener;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.Sink;
import nz.org.telbero.engine.pipeline.sink.SaveSink;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.engine.types.Referenced;

import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBWriter;
import org.opengis.util.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.postgresql.ds.PGSimpleDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PostGIS pipeline output.
 *
 */
public class PostGISPipelineOutputStore implements PipelineOutputStore {

    private static final Logger log = LoggerFactory.getLogger(PostGISPipelineOutputStore.class);

    private static final PostGISProblems POSTGIS_PROBLEMS = PostGISProblems.get();
    /**
     * Returned by getId; the same "postgis" string is also what the scheme and format checks in
     * this class compare against.
     */
    private final String id = "postgis";
            
    /**
     * Builds a connection failure that carries the cause's message, with three child tips
     * (spelling, password, connectivity). create uses it when the trial connection throws.
     */
    static public Problem toConnectionFailure(URI location, Exception cause) {
        return POSTGIS_PROBLEMS.connectionFailure(location, cause.getMessage())
            .withChildren(POSTGIS_PROBLEMS.connectionTipSpelling(),
                POSTGIS_PROBLEMS.connectionTipPassword(),
                POSTGIS_PROBLEMS.connectionTipConnectivity());
    }
    
    /**
     * Plain reference parsing is used; no PostGIS-specific options are read here.
     */
    @Override
    public PipelineOutputOptions newOutputOptions(String reference) {
        // Default output options parser should be adequate
        return new PipelineOutputOptions(reference);
    }

    @Override
    public int isApplicable(@NonNull URI outputLocation) {
        return "postgis".equals(outputLocation.getScheme()) ? 1000 : 0;
    }

    /**
     * Returns a container only after the location validates and a connection actually opens.
     * Warnings from the format check and from validation share one list, which is attached to the
     * successful result.
     */
    @Override
    public ResultOrProblems<PipelineOutputContainer> create(URI outputLocation, RealizedPipeline pipeline, PipelineOutputOptions options) {
        List<Problem> warnings = new ArrayList<>();

        // Ignore (and warn about) any user-specified output format
        Format userSpecifiedDefault = options.getFormat().orElse(null);
        // A "postgis" format passes without a warning and any other format gets one. Either way
        // the format is cleared on the caller's options object, so later steps see none.
        if (userSpecifiedDefault != null) {
            if (!"postgis".equals(userSpecifiedDefault.getId())) {
                warnings.add(POSTGIS_PROBLEMS.userSpecifiedFormatIgnored(userSpecifiedDefault));
            }
            options.setFormat(null);
        }

        // Validate the output location
        PostGISConnectionOptions cnxOptions = new PostGISConnectionOptions();
        cnxOptions.setLocation(outputLocation);
        cnxOptions.setEnvironment(System.getenv());
        // Validation warnings move into the shared list. Errors are wrapped under a single
        // invalidLocation problem that keeps the severity composeProblems passes in.
        return cnxOptions.validate()
                .drainWarnings(warning -> warnings.add(warning))
                .composeProblems((severity, problems) ->
                        POSTGIS_PROBLEMS.invalidLocation(outputLocation)
                        .withSeverity(severity)
                        .withChildren(problems))
                .flatMap(connectionOptions -> {
                    // Create a data source
                    PGSimpleDataSource ds = new PGSimpleDataSource();
                    ds.setUrl(connectionOptions.toJdbcUri());

                    // The connection is opened and closed at once, only as a check. The container
                    // gets the data source, not this connection.
                    try (Connection conn = ds.getConnection()) {
                        conn.getMetaData(); // at least does some basic checks of usability
                    } catch (SQLException e) {
                        // On this path the collected warnings are not returned; only the
                        // connection failure is.
                        return ResultOrProblems.failed(toConnectionFailure(outputLocation, e));
                    }

                    return ResultOrProblems.of(new PostGISOutputContainer(pipeline, outputLocation, options, ds), warnings);
                });
    }

    /**
     * Supplies the PostGIS-specific parts to the shared JDBC output base: table URIs, SQL column
     * types with value converters, and the post-create hook.
     */
    class PostGISJdbcAdaptor extends BaseJdbcOutputStore {

        private final URI location;
        
        PostGISJdbcAdaptor(URI location, DataSource ds, boolean replaceExistingTables) {
            super(ds, replaceExistingTables);
            this.location = location;
        }

        @Override
        protected URI getTableURI(String tableName) {
            return URI.create(String.format("%s?layer=%s", location, URLEncoder.encode(tableName, StandardCharsets.UTF_8)));
        }

        /**
         * Picks a column type by the member's Java class, checked in order. Geometry is tested
         * first because it matches any subclass, while the other types need an exact class.
         * BigDecimal fails the mapping; any class not listed falls back to TEXT with a warning.
         */
        @Override
        protected ResultOrProblems<StructMappingToColumnMapping> toColumnMapping(StructFlattener.StructMapping structMapping, StructFlattener.StructMapping firstGeomMapping, Connection conn) throws ProblemException {
            Class<?> type = structMapping.getType().internalType();
            if (Geometry.class.isAssignableFrom(type)) {                                
                // A geometry member must carry a CRS; without one the mapping fails with a
                // not-referenced problem.
                Referenced referenced = structMapping.getType().findAllowNull(Referenced.class)
                        .orElseThrow(() -> new ProblemException(GeometryProblems.get().notReferenced(structMapping.getType())));         
                // If getForceXY gives a swapper, its new CRS decides the SRID and the same swapper
                // reorders each geometry on write; otherwise the original CRS is used. Problems
                // from this lookup are discarded.
                Optional<AxisSwapper> axisSwapper = AxisSwapper.getForceXY(referenced.getCrs(), null, ProblemSink.DEVNULL);
                CoordinateReferenceSystem crs = axisSwapper.map(a -> a.getNewCrs()).orElse(referenced.getCrs());
                int postgisSRID = toSridCode(crs, conn);
                // Output dimension 2, so any Z ordinates are not written.
                WKBWriter geomWriter = new WKBWriter(2, true); // extended WKB, so the SRID is included
                // The Java simple class name becomes the geometry subtype. For example, a Point
                // member with SRID 4326 gives the column type geometry(Point, 4326).
                return ResultOrProblems.of(new StructMappingToColumnMapping(structMapping, String.format("geometry(%s, %d)", type.getSimpleName(), postgisSRID),
                    value -> {
                        Geometry geom = (Geometry) value;
                        // One writer instance serves every value of this column; prepareGeometry
                        // receives the SRID and the optional swapper before encoding.
                        return geomWriter.write(prepareGeometry(geom, postgisSRID, axisSwapper));
                    }));
            }

            if (type == Boolean.class) {
                return ResultOrProblems.of(new StructMappingToColumnMapping(structMapping, "BOOLEAN", Function.identity()));
            }

            if (type == Long.class) {
                return ResultOrProblems.of(new StructMappingToColumnMapping(structMapping, "BIGINT", Function.identity()));
            }

            if (type == Double.class) {
                return ResultOrProblems.of(new StructMappingToColumnMapping(structMapping, "DOUBLE PRECISION", Function.identity()));
            }

            if (type == BigDecimal.class) {
                // Thrown rather than returned, so a decimal member stops the mapping instead of
                // falling back to text.
                throw new ProblemException(OutputProblems.get().decimalNotSupported(structMapping.getAccessExpression().toSource()));
            }

            if (type == Date.class) {
                // The explicit SQL type is given so values are bound as TIMESTAMP, of the JDBC class of one.
                return ResultOrProblems.of(new StructMappingToColumnMapping(structMapping, "TIMESTAMP",
                    d -> new java.sql.Timestamp(((Date) d).getTime()), Optional.of(java.sql.Types.TIMESTAMP)));
            }

            if (type == String.class) {
                return ResultOrProblems.of(new StructMappingToColumnMapping(structMapping, "TEXT", Function.identity()));
            }

            // Any other type is stored as text, with a warning.
            return ResultOrProblems.of(new StructMappingToColumnMapping(structMapping, "TEXT", x -> Objects.toString(x)),
                List.of(OutputProblems.get().outputTypeAsText(structMapping.getKey(), structMapping.getType(),
                    PostGISPipelineOutputStore.this)));
        }

        /**
         * Nothing runs after a table is created; the geometry subtype and SRID are already part of
         * the column type built in toColumnMapping.
         */
        @Override
        protected void postTableCreate(String tableName, StructFlattener.StructMapping firstGeomMapping, Connection conn) throws SQLException, ProblemException {
            // No-op.
        }

        /**
         * Maps a CRS to a spatial_ref_sys srid. It looks up the CRS's EPSG code, then reads the
         * EPSG row with that code, inserting one if none exists. For example, EPSG 4326 with an
         * existing row returns that row's srid; with no row, (4326, 'EPSG', 4326, wkt) is inserted
         * and 4326 is returned.
         */
        private int toSridCode(CoordinateReferenceSystem crs, Connection conn) throws ProblemException {
            
            try (Statement stmt = conn.createStatement()) {
                // First, check the database is spatially enabled (has a spatial_ref_sys table)
                DatabaseMetaData metaData = conn.getMetaData();
                // The name is matched exactly, in lower case; without that table the database is
                // reported as not spatial.
                List<String> existingTables = getExistingTableNames(metaData);
                if (!existingTables.contains("spatial_ref_sys")) {
                    throw new ProblemException(POSTGIS_PROBLEMS.databaseNotSpatial());
                }

                Integer foundOrEpsgCode = null;
                try {
                    // false means no full scan: only a direct identification is tried, so a CRS
                    // that doesn't match a known code directly gives null.
                    foundOrEpsgCode = CRS.lookupEpsgCode(crs, false);
                } catch (FactoryException ex) {
                    // A failure is only logged; the null code then raises the unsupported-CRS
                    // problem below.
                    log.error("EPSG code lookup failed - crs will not be supported for postgis output", ex);
                }

                if (foundOrEpsgCode == null) {
                    throw new ProblemException(OutputProblems.get().unsupportedCrs(crs));
                }
                // The code is an Integer formatted with %d, so only digits enter the SQL text.
                // like with no wildcard matches 'EPSG' exactly.
                ResultSet rs = stmt.executeQuery(String.format("select srid from spatial_ref_sys where auth_srid = %d and auth_name like 'EPSG'", foundOrEpsgCode));
                if (rs.next()) {                    
                    return rs.getInt("srid");
                } else {
                    // Create new EPSG entry for the supplied CRS
                    try (PreparedStatement insertStmt = conn.prepareStatement("insert into spatial_ref_sys values(?, ?, ?, ?)")) {
                        insertStmt.setInt(1, foundOrEpsgCode);
                        insertStmt.setString(2, "EPSG");
                        insertStmt.setInt(3, foundOrEpsgCode);
                        insertStmt.setString(4, crs.toWKT());
                        insertStmt.execute();
                    }
                }
                // Reached only after an insert, returning the EPSG code that was stored as the new
                // srid.
                return foundOrEpsgCode;
            } catch (SQLException e) {
                // SQL errors leave as an unchecked TelberoException wrapping the caught problem.
                throw new TelberoException(Problems.caught(e));
            }
        }
        
    }

    /**
     * Holds one adaptor for every sink of a pipeline run, built from the data source and the
     * replace option.
     */
    class PostGISOutputContainer extends BasePipelineOutputContainer {

        private final PostGISJdbcAdaptor postGISOutputAdaptor;

        PostGISOutputContainer(RealizedPipeline pipeline, URI postGisUri, PipelineOutputOptions options, DataSource ds) {
            super(pipeline, options);
            // options.isReplace() is passed to the base class as its replace-existing-tables flag.
            postGISOutputAdaptor = new PostGISJdbcAdaptor(postGisUri, ds, options.isReplace());
        }

        @Override
        protected ResultOrProblems<Sink> createSink(SinkParameters sinkParameters) {
            List<Problem> warnings = new ArrayList<>();
            // Format option is ignored, output is always stored as a table
            if (sinkParameters.getFormat().isPresent()) {
                warnings.add(POSTGIS_PROBLEMS.userSpecifiedFormatIgnored(sinkParameters.getFormat().get()));
            }
            // The sink's type shapes the table and its name names it; the format warning is
            // attached to the resulting SaveSink.
            return postGISOutputAdaptor.writerFor(sinkParameters.getType(), sinkParameters.getName())
                    .flatMap(writer -> ResultOrProblems.of(new SaveSink(writer), warnings));
        }

        @Override
        public void close() {
            // No-op.
        }

    }

    @Override
    public String getId() {
        return id;
    }
    
}
