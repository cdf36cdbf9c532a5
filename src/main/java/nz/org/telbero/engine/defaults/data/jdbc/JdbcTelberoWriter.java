/*
 * Writes tuples into an existing table through one prepared insert whose columns follow the order
 * of the mappings. write binds each mapping's value to its placeholder and adds the row to a
 * batch, and every thousandth row executes the batch and commits. Auto-commit is turned off in the
 * constructor, so rows are stored only by those commits and by close, which commits the rest
 * before closing the statement and, when asked to, the connection.
 */
package nz.org.telbero.engine.defaults.data.jdbc;

import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.stream.Collectors;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.defaults.data.jdbc.BaseJdbcOutputStore.StructMappingToColumnMapping;
import nz.org.telbero.engine.output.TelberoWriter;
import nz.org.telbero.problem.Problems;

/**
 * Inserts tuples as rows of a table, a batch at a time, each batch committed.  Null values are inserted as SQL
 * nulls, without their column's conversion.
 */
public class JdbcTelberoWriter extends TelberoWriter {

    /**
     * After this many batched rows the batch is executed and committed, e.g. 2500 rows give
     * commits at 1000 and 2000, and the last 500 are committed on close.
     */
    static final int BATCH_SIZE = 1000;

    private final List<StructMappingToColumnMapping> mappings;
    private final Connection connection;
    private final boolean closeConnection;
    private final URI storedAt;
    private final PreparedStatement insert;
    /**
     * Rows added to the batch since the last commit; commit sets it back to zero.
     */
    private int batched = 0;

    /**
     * @param closeConnection whether closing the writer closes the connection, which is otherwise left open
     */
    public JdbcTelberoWriter(String tableName, List<StructMappingToColumnMapping> mappings, Connection connection,
            boolean closeConnection, URI storedAt) throws SQLException {
        this.mappings = mappings;
        this.connection = connection;
        this.closeConnection = closeConnection;
        this.storedAt = storedAt;
        connection.setAutoCommit(false);
        // Column names are quoted as the store quotes them, with one ? per mapping, e.g. columns
        // id and geom give insert into "t" ("id", "geom") values (?, ?).
        this.insert = connection.prepareStatement(mappings.stream()
                .map(mapping -> BaseJdbcOutputStore.quote(mapping.getStructMapping().getKey()))
                .collect(Collectors.joining(", ", "insert into " + BaseJdbcOutputStore.quote(tableName) + " (", ") values ("))
                + mappings.stream().map(mapping -> "?").collect(Collectors.joining(", ")) + ")");
    }

    @Override
    public void write(Tuple tuple) {
        try {
            for (int i = 0; i < mappings.size(); i++) {
                StructMappingToColumnMapping mapping = mappings.get(i);
                Object value = mapping.getStructMapping().getValue(tuple);
                if (value == null) {
                    // Parameter indexes are 1-based. A null is bound with the mapping's JDBC type
                    // when it has one, else as Types.NULL.
                    insert.setNull(i + 1, mapping.getJdbcType().orElse(Types.NULL));
                } else if (mapping.getJdbcType().isPresent()) {
                    // The converted value is bound with the explicit JDBC type when one is given;
                    // otherwise the driver picks the type from the value.
                    insert.setObject(i + 1, mapping.getToDb().apply(value), mapping.getJdbcType().get());
                } else {
                    insert.setObject(i + 1, mapping.getToDb().apply(value));
                }
            }
            insert.addBatch();
            if (++batched == BATCH_SIZE) {
                commit();
            }
        } catch (SQLException e) {
            // SQL failures are rethrown unchecked, as write declares no checked exceptions.
            throw new TelberoException(Problems.caught(e));
        }
    }

    private void commit() throws SQLException {
        insert.executeBatch();
        connection.commit();
        batched = 0;
    }

    @Override
    public void close() throws IOException {
        try {
            // Rows batched since the last full batch are executed and committed before anything is
            // closed.
            commit();
            insert.close();
            if (closeConnection) {
                connection.close();
            }
        } catch (SQLException e) {
            // SQL failures on closing surface as the IOException that close declares.
            throw new IOException(e);
        }
    }

    /**
     * The table's URI.
     */
    @Override
    public URI getStoredAt() {
        return storedAt;
    }
}
