/*
 * Turns bookmarks with a postgis location into relations over a table or a query. build checks the
 * connection options from the location and the process environment and chooses the SQL. It then
 * opens one connection to describe the result's columns from prepared-statement metadata, making
 * one ColumnReader per column in column order. The PostGISRelation it returns keeps the data
 * source, SQL and readers, and each iteration opens its own connection and runs the SQL again.
 */
package nz.org.telbero.postgis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.postgresql.ds.PGSimpleDataSource;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.data.BaseBookmarkResolver;
import nz.org.telbero.engine.data.Bookmark;
import nz.org.telbero.engine.data.BookmarkParameters;
import nz.org.telbero.engine.output.AxisSwapper;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.relation.BaseRelation;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Referenced;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Reads a table ({@code table}, which may name its schema) or the rows of a query ({@code query}) of a PostGIS
 * database, whose {@code location} is {@code postgis://[user@]host[:port]/database} (see
 * {@link PostGISConnectionOptions}), as a relation of its columns.  Geometry columns are in the reference system of
 * their first geometry's SRID, x first; numbers, booleans and times keep their kinds, and other columns are text.
 */
public class PostGISResolver extends BaseBookmarkResolver<PostGISResolver.Parameters> {

    public static class Parameters extends BookmarkParameters {
        /**
         * When both table and query are given, table is used and query is ignored; when neither is
         * given, build fails with a required-table problem.
         */
        @ParameterField public Optional<String> table = Optional.empty();

        @ParameterField public Optional<String> query = Optional.empty();
    }

    /**
     * Reads a column of the current row of a result set.
     */
    private interface ColumnReader {
        /**
         * The column is 1-based as in JDBC, and an SQL NULL comes back as null.
         */
        Object read(ResultSet row, int column) throws SQLException;
    }

    public PostGISResolver(Engine engine) {
        super(engine);
    }

    @Override
    protected Map<String, String> getExtensionsToFormats() {
        return Map.of("postgis", "postgis");
    }

    @Override
    public boolean canResolve(Bookmark bookmark) {
        // Besides the base resolver's test, any location starting with postgis: is taken; a
        // bookmark with no location becomes the empty string and fails this second test.
        return super.canResolve(bookmark) || bookmark.getLocation().orElse("").startsWith("postgis:");
    }

    @Override
    protected ResultOrProblems<Relation> build(Parameters parameters) {
        PostGISConnectionOptions options = new PostGISConnectionOptions();
        options.setLocation(parameters.getLocation());
        // The process environment supplies PGUSER, PGHOST and the rest where the location is
        // silent.
        options.setEnvironment(System.getenv());
        List<Problem> warnings = new ArrayList<>();
        // Warnings from validation are collected here and added again at the end, so they reach
        // the result whether or not the query part succeeds; the problems that remain are wrapped
        // under one invalid-location problem that keeps their severity.
        return options.validate()
                .drainWarnings(warnings::add)
                .composeProblems((severity, problems) -> PostGISProblems.get().invalidLocation(parameters.getLocation())
                        .withSeverity(severity).withChildren(problems))
                .flatMap(valid -> {
                    if (parameters.table.isEmpty() && parameters.query.isEmpty()) {
                        return ResultOrProblems.failed(GeneralProblems.get().required("table"));
                    }
                    // Each dotted part of the table name is double-quoted with inner quotes
                    // doubled, so public.roads becomes SELECT * FROM "public"."roads" and names
                    // match exactly as written, case included.
                    String sql = parameters.table.map(table -> "SELECT * FROM " + Arrays.stream(table.split("\\."))
                            .map(part -> '"' + part.replace("\"", "\"\"") + '"').collect(Collectors.joining(".")))
                            .orElse(parameters.query.orElse(null));
                    PGSimpleDataSource dataSource = new PGSimpleDataSource();
                    // The relation is given the data source, not the connection, so later reads
                    // can open connections after this one is closed.
                    dataSource.setUrl(valid.toJdbcUri());
                    Connection connection;
                    try {
                        connection = dataSource.getConnection();
                    } catch (SQLException e) {
                        return ResultOrProblems.failed(PostGISPipelineOutputStore.toConnectionFailure(parameters.getLocation(), e));
                    }
                    // This connection serves only the description and closes when it is done; a
                    // ProblemException from building the column struct becomes its own result.
                    try (connection) {
                        return ResultOrProblems.of(describe(parameters, connection, dataSource, sql));
                    } catch (SQLException e) {
                        return ResultOrProblems.failed(Problems.caught(e));
                    } catch (ProblemException e) {
                        return e.toResult();
                    }
                }).withMoreProblems(warnings);
    }

    /**
     * The relation of the rows of the query, typed by its columns.
     */
    private Relation describe(Parameters parameters, Connection connection, DataSource dataSource, String sql)
            throws SQLException, ProblemException {
        SRIDSet sridSet = parameters.getProject().getSridSet();
        Struct.StructBuilder builder = Struct.builder();
        List<ColumnReader> readers = new ArrayList<>();
        // The statement is prepared to read its column metadata, and only crsOf runs a query at
        // this stage.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            ResultSetMetaData columns = statement.getMetaData();
            for (int i = 1; i <= columns.getColumnCount(); i++) {
                Type type;
                String name = columns.getColumnName(i);
                switch (columns.getColumnType(i)) {
                    case java.sql.Types.BIT:
                    case java.sql.Types.BOOLEAN:
                        type = Types.BOOLEAN;
                        // getBoolean, getLong and getDouble give false or 0 for SQL NULL, so
                        // nullOr asks wasNull after the get and returns null instead.
                        readers.add((row, column) -> nullOr(row, row.getBoolean(column)));
                        break;
                    case java.sql.Types.SMALLINT:
                    case java.sql.Types.INTEGER:
                    case java.sql.Types.BIGINT:
                        type = Types.INTEGER;
                        readers.add((row, column) -> nullOr(row, row.getLong(column)));
                        break;
                    case java.sql.Types.REAL:
                    case java.sql.Types.FLOAT:
                    case java.sql.Types.DOUBLE:
                        type = Types.FLOATING;
                        readers.add((row, column) -> nullOr(row, row.getDouble(column)));
                        break;
                    case java.sql.Types.NUMERIC:
                    case java.sql.Types.DECIMAL:
                        type = Types.DECIMAL;
                        readers.add(ResultSet::getBigDecimal);
                        break;
                    case java.sql.Types.DATE:
                    case java.sql.Types.TIMESTAMP:
                    case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                        type = Types.DATE;
                        // Dates and timestamps become java.util.Date by their milliseconds; the
                        // value is read twice, the first time only to test for null.
                        readers.add((row, column) -> row.getTimestamp(column) == null ? null
                                : new Date(row.getTimestamp(column).getTime()));
                        break;
                    default:
                        // Geometry is known by its type name, not its JDBC type. With no SRID
                        // found, the column is an unreferenced geometry read with a default
                        // factory; otherwise the set's factory for the system gives every geometry
                        // that SRID.
                        if ("geometry".equals(columns.getColumnTypeName(i))) {
                            CoordinateReferenceSystem crs = crsOf(parameters, connection, sql, name);
                            type = crs == null ? Types.GEOMETRY : Referenced.of(Types.GEOMETRY, crs);
                            GeometryFactory factory = crs == null ? new GeometryFactory() : sridSet.getGeometryFactory(crs);
                            readers.add((row, column) -> toGeometry(row.getString(column), factory));
                        } else {
                            type = Types.TEXT;
                            readers.add(ResultSet::getString);
                        }
                }
                // Only columns that the metadata declares columnNoNulls stay non-nullable, and
                // unknown nullability counts as nullable.
                builder.add(name, columns.isNullable(i) == ResultSetMetaData.columnNoNulls ? type : Nullable.of(type));
            }
        }
        // A struct that will not build throws ProblemException, which build returns as its
        // problems.
        return new PostGISRelation(new BaseRelation.Fields(builder.buildOr().getOrThrow()), dataSource, sql, readers);
    }

    private static Object nullOr(ResultSet row, Object value) throws SQLException {
        // wasNull refers to the last get on this row, and argument evaluation in the readers puts
        // that get immediately before this call.
        return row.wasNull() ? null : value;
    }

    /**
     * The system of the SRID of the column's first geometry, x first as PostGIS keeps its coordinates, or null for
     * none.
     */
    private CoordinateReferenceSystem crsOf(Parameters parameters, Connection connection, String sql, String column)
            throws SQLException {
        String quoted = '"' + column.replace("\"", "\"\"") + '"';
        // The query becomes a subquery that fetches the first non-null geometry's SRID: for column
        // geom over SELECT * FROM "roads" it runs SELECT ST_SRID("geom") FROM (SELECT * FROM
        // "roads") AS q WHERE "geom" IS NOT NULL LIMIT 1.
        try (PreparedStatement statement = connection.prepareStatement(String.format(
                "SELECT ST_SRID(%s) FROM (%s) AS q WHERE %s IS NOT NULL LIMIT 1", quoted, sql, quoted));
                ResultSet srid = statement.executeQuery()) {
            // An empty result, a column holding only nulls, or SRID 0 each give null, meaning no
            // reference system.
            if (!srid.next() || srid.getInt(1) == 0) {
                return null;
            }
            CoordinateReferenceSystem crs = parameters.getProject().getSridSet().get(srid.getInt(1));
            // Problems from forcing x-first order are dropped, and when no swapper is offered the
            // system from the set is used as it is.
            return AxisSwapper.getForceXY(crs, parameters.getLocation(), ProblemSink.DEVNULL).map(AxisSwapper::getNewCrs)
                    .orElse(crs);
        }
    }

    private static Geometry toGeometry(String hexEwkb, GeometryFactory factory) throws SQLException {
        if (hexEwkb == null) {
            return null;
        }
        try {
            Geometry geometry = new WKBReader(factory).read(WKBReader.hexToBytes(hexEwkb));
            // Whatever SRID the bytes carried is replaced by the factory's, keeping values in line
            // with the column's declared system.
            geometry.setSRID(factory.getSRID());
            return geometry;
        } catch (ParseException e) {
            // Parse failures travel as SQLException so they fit ColumnReader's signature and reach
            // the iterator's SQL handling.
            throw new SQLException(e);
        }
    }

    /**
     * The rows of the query, read anew by each iterator over a connection of its own.
     */
    static class PostGISRelation extends BaseRelation {

        private final DataSource dataSource;
        private final String sql;
        private final List<ColumnReader> readers;

        PostGISRelation(Fields fields, DataSource dataSource, String sql, List<ColumnReader> readers) {
            super(fields);
            this.dataSource = dataSource;
            this.sql = sql;
            this.readers = readers;
        }

        @Override
        protected TupleIterator rawIterator() {
            Struct type = getRawType();
            try {
                Connection connection = dataSource.getConnection();
                // a cursor, so that the rows are fetched a page at a time
                connection.setAutoCommit(false);
                PreparedStatement statement = connection.prepareStatement(sql);
                // Rows come 1000 at a time; the PostgreSQL driver uses the fetch size only when
                // autocommit is off, as set above.
                statement.setFetchSize(1000);
                ResultSet rows = statement.executeQuery();
                return new TupleIterator() {
                    // A null value means the next row has not been looked for yet; caching the
                    // answer stops repeated hasNext calls from skipping rows.
                    private Boolean hasNext;

                    @Override
                    public boolean hasNext() {
                        try {
                            if (hasNext == null) {
                                hasNext = rows.next();
                            }
                            return hasNext;
                        } catch (SQLException e) {
                            throw new TelberoException(Problems.caught(e));
                        }
                    }

                    @Override
                    public Tuple next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        // Clearing the flag makes the following hasNext advance the result set.
                        hasNext = null;
                        Object[] values = new Object[readers.size()];
                        try {
                            for (int i = 0; i < values.length; i++) {
                                // Reader i reads column i + 1, matching the field order built in
                                // describe.
                                values[i] = readers.get(i).read(rows, i + 1);
                            }
                        } catch (SQLException e) {
                            throw new TelberoException(Problems.caught(e));
                        }
                        return Tuple.ofValues(type, values);
                    }

                    @Override
                    public void close() {
                        try {
                            // Closing the connection also releases its statement and result set,
                            // and the connection stays open until the iterator is closed.
                            connection.close();
                        } catch (SQLException e) {
                            throw new TelberoException(Problems.caught(e));
                        }
                    }
                };
            } catch (SQLException e) {
                // Failures to connect or to run the query surface as TelberoException, not as
                // problems in a result.
                throw new TelberoException(Problems.caught(e));
            }
        }

        @Override
        protected BaseRelation clone(Fields fields) {
            // The copy shares the data source, SQL and readers, which still read columns by
            // position.
            return new PostGISRelation(fields, dataSource, sql, readers);
        }

        @Override
        public String getSourceInformation() {
            return sql;
        }
    }
}
