/*
 * Writes tuples of a Struct type as tables in a GeoPackage, which is a SQLite file, through a
 * Commons DBCP data source that uses the SQLite JDBC driver. The class overrides the JDBC store's
 * hooks. It picks a SQLite column type and a value conversion for each struct member, and it
 * records each new table in the gpkg_contents, gpkg_geometry_columns and gpkg_spatial_ref_sys
 * tables. It also runs a bundled init script when those metadata tables are absent. One connection
 * is opened lazily and reused by every call until close. The static writerFor ties a store to its
 * writer, so closing the writer also closes the store.
 */
package nz.org.telbero.engine.defaults.data.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.sql.DataSource;

import nz.org.telbero.engine.GeometryProblems;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.output.AxisSwapper;
import nz.org.telbero.engine.output.GeoPackagePipelineOutputStore;
import nz.org.telbero.engine.output.OutputProblems;
import nz.org.telbero.engine.output.TelberoWriter;
import nz.org.telbero.engine.output.StructFlattener.StructMapping;
import nz.org.telbero.engine.types.Referenced;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

import org.apache.commons.dbcp.BasicDataSource;
import org.geotools.geopkg.geom.GeoPkgGeomWriter;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultEngineeringCRS;
import org.locationtech.jts.geom.Geometry;
import org.opengis.util.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GeoPackageOutputStore extends BaseJdbcOutputStore implements AutoCloseable {
    /**
     * The GeoPackage file whose URI is reported as the storage location and is used to build
     * per-layer URIs.
     */
    private final File geoPackageFile;

    /**
     * Builds a new store for each call, so every returned writer owns its own store and
     * connection. Problems from the store's own writerFor pass through unchanged, because the
     * wrapping happens inside map and only on success.
     */
    public static ResultOrProblems<TelberoWriter> writerFor(File geoPackageFile, Struct type, String name,
            boolean replaceExistingTables) {
        GeoPackageOutputStore store = new GeoPackageOutputStore(geoPackageFile, replaceExistingTables);
        return store.writerFor(type, name).map(writer -> new TelberoWriter() {
            @Override
            public void write(Tuple value) {
                writer.write(value);
            }

            // Reports the whole file's URI, not the per-layer URI that getTableURI builds.
            public URI getStoredAt() {
                return geoPackageFile.toURI();
            }

            @Override
            public void close() throws IOException {
                // The writer is closed before the store so its pending rows go through while the
                // shared connection is still open; the store is closed even where the writer fails. Store
                // failures are rethrown as IOException to fit the writer's close signature.
                try {
                    writer.close();
                } finally {
                    try {
                         store.close();
                    }
                    catch (Exception e) {
                        throw new IOException(e);
                    }
                }

            }
        });
    }

    /**
     * The JDBC URL is built from the absolute path: a file out.gpkg in directory /data becomes
     * jdbc:sqlite:/data/out.gpkg. Default read-only is switched off because the store creates
     * tables and inserts rows.
     */
    private static DataSource createDataSource(File geoPackageFile) {
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName("org.sqlite.JDBC");
        ds.setUrl(String.format("jdbc:sqlite:%s", geoPackageFile.getAbsolutePath()));
        ds.setDefaultReadOnly(false);
        return ds;
    }

    /*
     * We keep a single connection open for the lifetime of this object (so we can close it!)
     */
    private Connection connection = null;

    public GeoPackageOutputStore(File geoPackageFile, boolean replaceExistingTables) {
        // The data source is built by a static method because it must exist before the super
        // constructor runs, and that constructor receives it.
        super(createDataSource(geoPackageFile), replaceExistingTables);
        this.geoPackageFile = geoPackageFile;
    }

    @Override
    protected Connection getConnection() throws SQLException {
        // Only the first call opens a connection. Later calls return the same one, so table
        // creation, metadata inserts and writers all share a single SQLite connection.
        if (connection == null) {
            connection = super.getConnection();
        }
        return connection;
    }

    @Override
    protected JdbcTelberoWriter createJdbcWriter(String tableName,
            List<StructMappingToColumnMapping> mappings, Connection conn, URI storedAt)
            throws SQLException {
        // Each writer is handed the connection it is given rather than opening its own.
        return new JdbcTelberoWriter(tableName, mappings, conn, false, storedAt);
    }


    @Override
    public void close() throws Exception {
        // The connection is null when getConnection was never called. It is closed before the pool
        // that created it.
        if (connection != null) {
            connection.close();
        }
        ((BasicDataSource) dataSource).close();
    }

    @Override
    protected ResultOrProblems<StructMappingToColumnMapping> toColumnMapping(StructMapping structMapping,
            StructMapping firstGeomMapping, Connection conn) throws ProblemException {
        // Maps one struct member to a column type and a per-value conversion. Only the first
        // geometry member is stored as GeoPackage binary; any later geometry member is stored as
        // its WKT text from toString.
        Class type = structMapping.getType().internalType();
        if (Geometry.class.isAssignableFrom(type)) {
            if (structMapping != firstGeomMapping) {
                // all subsequent geoms get stuck in as WKT
                return ResultOrProblems.of(new StructMappingToColumnMapping(structMapping, "text", g -> g.toString()));
            }
            else {
                // The first geometry must carry a Referenced CRS. Without one, a ProblemException
                // is thrown and no column mapping is made.
                Referenced referenced = structMapping.getType().findAllowNull(Referenced.class)
                        .orElseThrow(() -> new ProblemException(
                                GeometryProblems.get().notReferenced(structMapping.getType())));
                // Problems from the swapper lookup are discarded. When a swapper exists, the SRID
                // comes from its new CRS, so the stored coordinates and the registered CRS both
                // use the forced XY order.
                Optional<AxisSwapper> axisSwapper = AxisSwapper.getForceXY(referenced.getCrs(), null, ProblemSink.DEVNULL);
                CoordinateReferenceSystem crs = axisSwapper
                        .map(AxisSwapper::getNewCrs)
                        .orElse(referenced.getCrs());
                // This may insert a row into gpkg_spatial_ref_sys while the mapping is still being
                // built, before any table exists.
                int geoPkgSRID = toSridCode(crs, conn);
                GeoPkgGeomWriter geomWriter = new GeoPkgGeomWriter();
                // One buffer is shared by every value of this column. It is reset before each
                // write so that bytes from the previous geometry never prefix the next one, and
                // toByteArray hands back a separate array.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                return ResultOrProblems
                        .of(new StructMappingToColumnMapping(structMapping, type.getSimpleName(), g -> {
                            Geometry geom = (Geometry) g;
                            try {
                                bos.reset();
                                // The geometry goes through prepareGeometry with the SRID and the
                                // optional swapper before it is encoded.
                                geomWriter.write(prepareGeometry(geom, geoPkgSRID, axisSwapper), bos);
                                return bos.toByteArray();
                            }
                            catch (IOException e) {
                                // The mapping function cannot throw checked exceptions, so an
                                // IOException is wrapped as an unchecked TelberoException.
                                throw new TelberoException(Problems.caught(e));
                            }
                        }));
            }
        }
        else if (type == Boolean.class) {
            // sqlite doesn't have a boolean type, so use tinyint(1) instead
            return ResultOrProblems.of(new StructMappingToColumnMapping(structMapping, "TINYINT(1)", b -> (Boolean) b ? 1 : 0));
        }
        else if (type == Long.class) {
            // Long and Double values pass through unconverted into INTEGER and REAL columns.
            return ResultOrProblems.of(new StructMappingToColumnMapping(structMapping, "INTEGER", Function.identity()));
        }
        else if (type == Double.class) {
            return ResultOrProblems.of(new StructMappingToColumnMapping(structMapping, "REAL", Function.identity()));
        }
        else if (type == Date.class) {
            // Dates are written as UTC ISO instants: a Date at epoch millisecond 0 becomes
            // 1970-01-01T00:00:00Z.
            return ResultOrProblems.of(new StructMappingToColumnMapping(structMapping, "TEXT",
                    d -> DateTimeFormatter.ISO_INSTANT.format(((Date) d).toInstant())));
        }
        else if (type == String.class) {
            return ResultOrProblems.of(new StructMappingToColumnMapping(structMapping, "TEXT", Function.identity()));
        }
        else {
            // no support for this data type
            // create these as text and return a warning
            return ResultOrProblems.of(
                    new StructMappingToColumnMapping(structMapping, "TEXT", x -> Objects.toString(x)),
                    List.of(OutputProblems.get().outputTypeAsText(structMapping.getKey(), structMapping.getType(),
                            new GeoPackagePipelineOutputStore())));
        }
    }

    @Override
    protected void postTableCreate(String tableName, StructMapping geomMapping, Connection conn)
            throws SQLException, ProblemException {
        // A null geometry mapping means the table has no geometry. It is registered as plain
        // attributes, with the table name also used as its identifier.
        if (geomMapping == null) {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "insert into gpkg_contents(table_name, data_type, identifier) values(?, 'attributes', ?)")) {
                stmt.setString(1, tableName);
                stmt.setString(2, tableName);
                stmt.executeUpdate();
            }
        }
        else {
            // get the crs for the geometry and add an insert for that into gpkg_spatial_ref_sys
            CoordinateReferenceSystem crs = geomMapping.getType().findAllowNull(Referenced.class)
                    .map(Referenced::getCrs).orElse(null);
            // Returns an existing or newly inserted srs_id, or -1 for an engineering CRS with no
            // EPSG code.
            int geoPackageSrid = toSridCode(crs, conn);
            try (PreparedStatement stmt = conn.prepareStatement(
                    "insert into gpkg_contents(table_name, data_type, identifier, srs_id) values(?, 'features', ?, ?)")) {
                stmt.setString(1, tableName);
                stmt.setString(2, tableName); // identifier
                stmt.setInt(3, geoPackageSrid);
                stmt.executeUpdate();
            }            
            
            // Values are bound by position, so they must follow the column order of
            // gpkg_geometry_columns: table, column, geometry type name and srs id. The two
            // trailing zeros fill the z and m flags.
            try (PreparedStatement stmt = conn.prepareStatement(
                    "insert into gpkg_geometry_columns values(?, ?, ?, ?, 0, 0)")) {
                stmt.setString(1, tableName);
                stmt.setString(2, geomMapping.getKey());
                stmt.setString(3, geomMapping.getType().internalType().getSimpleName());
                stmt.setInt(4, geoPackageSrid);
                stmt.executeUpdate();
            }

        }
    }

    @Override
    public URI getTableURI(String tableName) {
        // The table name is URL-encoded into a layer query, so a table "my roads" gives the file
        // URI followed by ?layer=my+roads.
        return URI.create(String.format("%s?layer=%s", geoPackageFile.toURI(), URLEncoder.encode(tableName, StandardCharsets.UTF_8)));
    }

    
    @Override
    protected void initDbIfNecessary(Connection conn) {
        // check that the init tables have been created. Just check for one
        try {
            // Only gpkg_contents is checked; if it exists, the whole init script is assumed to
            // have run. The script path comes from the package name, giving
            // /nz/org/telbero/engine/defaults/data/jdbc/geopackage-init.sql on the classpath.
            if (!getExistingTableNames(conn.getMetaData()).contains("gpkg_contents")) {
                InputStream initStream = getClass()
                        .getResourceAsStream(String.format("/%s/geopackage-init.sql",
                                getClass().getPackage().getName().replaceAll("\\.", "/")));
                runScript(initStream, conn);
            }

        }
        catch (IOException | SQLException e) {
            // The method declares no checked exceptions, so IO and SQL failures are wrapped in the
            // unchecked TelberoException.
            throw new TelberoException(Problems.caught(e));
        }       
    }

    @Override
    protected void deleteTable(String tableName, Connection conn) throws SQLException {
        // Table names are read first so that gpkg_extensions is only touched when that optional
        // table exists.
        List<String> existingTables = getExistingTableNames(conn.getMetaData());
        // escape single quotes so the name is safe inside a SQL string literal
        String quotedName = tableName.replace("'", "''");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("delete from gpkg_contents where table_name = '" + quotedName + "'");
            stmt.execute("delete from gpkg_geometry_columns where table_name = '" + quotedName + "'");
            if (existingTables.contains("gpkg_extensions")) {
                stmt.execute("delete from gpkg_extensions where table_name = '" + quotedName + "'");
            }
        }
        // The metadata rows are removed before the base class deletes the table itself.
        super.deleteTable(tableName, conn);
    }

    /**
     * Converts a CRS to a GeoPackage srs_id, going through its EPSG code and registering the CRS
     * on first use. Lookup failures become ProblemException, while database errors become an
     * unchecked TelberoException.
     */
    private int toSridCode(CoordinateReferenceSystem crs, Connection conn) throws ProblemException {
        // for now we convert to epsg
        // TODO add support for other some other standard? For now all CRSs down this path
        // must be in epsg
        // find the correct crs code
        try (Statement stmt = conn.createStatement()) {
            int epsgCode = -1;
            try {
                // The false argument asks GeoTools for a quick lookup without a full scan of the
                // EPSG database, so a CRS that merely matches an EPSG definition may still yield
                // null.
                Integer code = CRS.lookupEpsgCode(crs, false);
                if (code == null) {
                    // Geopkg supports "undefined" crses, so we might need to support this later on
                    if (DefaultEngineeringCRS.class.isAssignableFrom(crs.getClass())) {
                        // use "undefined"
                        return -1;
                    }
                    throw new ProblemException(OutputProblems.get().unsupportedCrs(crs));
                }
                epsgCode = code;
            }
            catch (FactoryException ex) {
                throw new ProblemException(OutputProblems.get().unsupportedCrs(crs));
            }

            // check if that already exists
            ResultSet rs = stmt.executeQuery(String.format(
                    "select srs_id from gpkg_spatial_ref_sys where organization_coordsys_id = %d and organization like 'EPSG'", epsgCode));
            if (rs.next()) {
                return rs.getInt("srs_id");
            }
            else {
                // A new row uses the EPSG code as its srs_id. For EPSG 2193, the name and
                // description are EPSG:2193, both id columns are 2193, and the definition is the
                // CRS's WKT.
                try (PreparedStatement insertStmt = conn.prepareStatement("insert into gpkg_spatial_ref_sys values(?, ?, 'EPSG', ?, ?, ?)")) {
                    insertStmt.setString(1, "EPSG:" + epsgCode); // srs_name
                    insertStmt.setInt(2, epsgCode); // srs_id
                    insertStmt.setInt(3, epsgCode); // organization_coordsys_id
                    insertStmt.setString(4, crs.toWKT()); // definition
                    insertStmt.setString(5, "EPSG:" + epsgCode); // description
                    insertStmt.execute();
                    return epsgCode;
                }

            }
        }
        catch (SQLException ex) {
            throw new TelberoException(Problems.caught(ex));
        }
    }

}
