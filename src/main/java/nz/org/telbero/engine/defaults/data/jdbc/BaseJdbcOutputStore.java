package nz.org.telbero.engine.defaults.data.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.Getter;

import nz.org.telbero.engine.output.AxisSwapper;
import nz.org.telbero.engine.output.OutputProblems;
import nz.org.telbero.engine.output.StructFlattener;
import nz.org.telbero.engine.output.StructFlattener.StructMapping;
import nz.org.telbero.engine.output.TelberoWriter;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

import org.locationtech.jts.geom.Geometry;

/**
 * Stores outputs as tables of a database: a column for each leaf member of the output's struct, whose SQL type and
 * value conversion the subclass gives.
 */
public abstract class BaseJdbcOutputStore {

    /**
     * The column of a leaf member: its SQL type, how its values are converted for the database, and the JDBC type that
     * its values are bound as, when one is given.
     */
    @Getter
    public static class StructMappingToColumnMapping {
        private final StructMapping structMapping;
        private final String sqlType;
        private final Function<Object, Object> toDb;
        private final Optional<Integer> jdbcType;

        public StructMappingToColumnMapping(StructMapping structMapping, String sqlType, Function<Object, Object> toDb) {
            this(structMapping, sqlType, toDb, Optional.empty());
        }

        public StructMappingToColumnMapping(StructMapping structMapping, String sqlType, Function<Object, Object> toDb,
                Optional<Integer> jdbcType) {
            this.structMapping = structMapping;
            this.sqlType = sqlType;
            this.toDb = toDb;
            this.jdbcType = jdbcType;
        }
    }

    protected final DataSource dataSource;
    private final boolean replaceExistingTables;

    public BaseJdbcOutputStore(DataSource dataSource, boolean replaceExistingTables) {
        this.dataSource = dataSource;
        this.replaceExistingTables = replaceExistingTables;
    }

    /**
     * A writer of the type's tuples to a new table of the name, which replaces a table of that name when existing
     * tables are to be replaced, and is a problem otherwise.
     */
    public ResultOrProblems<? extends TelberoWriter> writerFor(Struct type, String name) {
        List<StructMapping> mappings = StructFlattener.flatten(type);
        StructMapping firstGeometry = StructFlattener.firstGeometry(mappings);
        try {
            Connection conn = getConnection();
            initDbIfNecessary(conn);
            if (getExistingTableNames(conn.getMetaData()).contains(name)) {
                if (!replaceExistingTables) {
                    return ResultOrProblems.failed(OutputProblems.get().outputExists(getTableURI(name)));
                }
                deleteTable(name, conn);
            }
            List<Problem> problems = new ArrayList<>();
            List<StructMappingToColumnMapping> columns = new ArrayList<>();
            for (StructMapping mapping : mappings) {
                toColumnMapping(mapping, firstGeometry, conn).addProblemsTo(problems).ifPresent(columns::add);
            }
            if (Problem.hasErrors(problems)) {
                return ResultOrProblems.failed(problems);
            }
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(columns.stream()
                        .map(column -> quote(column.getStructMapping().getKey()) + " " + column.getSqlType())
                        .collect(Collectors.joining(", ", "create table " + quote(name) + " (", ")")));
            }
            postTableCreate(name, firstGeometry, conn);
            return ResultOrProblems.of(createJdbcWriter(name, columns, conn, getTableURI(name)), problems);
        } catch (ProblemException e) {
            return e.toResult();
        } catch (SQLException e) {
            return ResultOrProblems.failed(Problems.caught(e));
        }
    }

    protected Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    protected JdbcTelberoWriter createJdbcWriter(String tableName, List<StructMappingToColumnMapping> mappings,
            Connection conn, URI storedAt) throws SQLException {
        return new JdbcTelberoWriter(tableName, mappings, conn, true, storedAt);
    }

    /**
     * The column of the leaf member; the first geometry member is given, or null when there is none.
     */
    protected abstract ResultOrProblems<StructMappingToColumnMapping> toColumnMapping(StructMapping structMapping,
            StructMapping firstGeomMapping, Connection conn) throws ProblemException;

    /**
     * Registers the new table where the database needs it; the first geometry member is given, or null.
     */
    protected abstract void postTableCreate(String tableName, StructMapping firstGeomMapping, Connection conn)
            throws SQLException, ProblemException;

    protected abstract URI getTableURI(String tableName);

    /**
     * Prepares the database for the store's tables, when it is not yet.
     */
    protected void initDbIfNecessary(Connection conn) {
    }

    protected void deleteTable(String tableName, Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("drop table " + quote(tableName));
        }
    }

    protected List<String> getExistingTableNames(DatabaseMetaData metaData) throws SQLException {
        List<String> names = new ArrayList<>();
        try (ResultSet tables = metaData.getTables(null, null, "%", new String[] {"TABLE"})) {
            while (tables.next()) {
                names.add(tables.getString("TABLE_NAME"));
            }
        }
        return names;
    }

    /**
     * Runs the statements of the script, which are separated by semicolons.
     */
    protected void runScript(InputStream script, Connection conn) throws IOException, SQLException {
        String text;
        try (InputStream in = script) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement stmt = conn.createStatement()) {
            for (String sql : text.split(";")) {
                if (!sql.isBlank()) {
                    stmt.execute(sql);
                }
            }
        }
    }

    /**
     * A copy of the geometry with the SRID, its axes swapped by the swapper when there is one.
     */
    protected Geometry prepareGeometry(Geometry geometry, int srid, Optional<AxisSwapper> axisSwapper) {
        Geometry prepared = axisSwapper.map(swapper -> swapper.swapAxis(geometry)).orElseGet(geometry::copy);
        prepared.setSRID(srid);
        return prepared;
    }

    /**
     * The identifier as SQL gives it, in double quotes.
     */
    static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
