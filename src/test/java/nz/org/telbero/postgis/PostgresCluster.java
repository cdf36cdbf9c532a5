/*
 * Starts a PostgreSQL server private to one test. The constructor takes the first entry under
 * /usr/lib/postgresql, makes a temporary directory and reserves a port. It then runs initdb and
 * pg_ctl start, and creates the database and the PostGIS extension over JDBC. Tests use connect
 * and execute, and close stops the server if its pid file is present and deletes the directory.
 * Every command goes through run, whose output lands in commands.log and is quoted in the
 * exception if the command fails.
 */
package nz.org.telbero.postgis;

import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A throwaway PostgreSQL cluster with PostGIS, from Debian's packages, on a free local port: its superuser
 * {@link #USER} has the password {@link #PASSWORD} over TCP, and its database {@link #DATABASE} is spatial.  Run as
 * root, the cluster is the {@code postgres} user's, as initdb refuses root.
 */
public class PostgresCluster implements AutoCloseable {

    public static final String USER = "telbero";
    public static final String PASSWORD = "secret";
    public static final String DATABASE = "test";

    private final Path bin;
    private final Path dir;
    public final int port;

    public PostgresCluster() throws IOException, InterruptedException, SQLException {
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        // With no installation, assumeTrue marks the test as skipped rather than failed.
        assumeTrue("PostgreSQL is installed", versions != null && versions.length > 0);
        bin = versions[0].toPath().resolve("bin");
        dir = Files.createTempDirectory("telbero-pg");
        // Binding port 0 lets the operating system choose a free port; the socket is closed at
        // once so the server can bind the port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // initdb reads the superuser's password from this file through --pwfile.
        Files.writeString(dir.resolve("password"), PASSWORD);
        try {
            if ("root".equals(System.getProperty("user.name"))) {
                // The cluster's tools run as the postgres user when the process is root, so that
                // user must own the directory to write the data, log and socket there.
                run("chown", "-R", "postgres", dir.toString());
            }
            pg("initdb", "-D", dir.resolve("data").toString(), "-U", USER, "--pwfile=" + dir.resolve("password"),
                    "--auth-local=trust", "--auth-host=scram-sha-256");
            pg("pg_ctl", "-D", dir.resolve("data").toString(), "-l", dir.resolve("log").toString(), "-w", "-o",
                    "-p " + port + " -k " + dir + " -c listen_addresses=localhost", "start");
            // The new database is created while connected to the existing postgres database,
            // because a connection must name a database.
            execute("postgres", "CREATE DATABASE " + DATABASE);
            execute(DATABASE, "CREATE EXTENSION postgis");
        } catch (IOException | InterruptedException | SQLException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * The location of the test database, for bookmarks and outputs.
     */
    public String location() {
        return String.format("postgis://%s@localhost:%d/%s", USER, port, DATABASE);
    }

    public Connection connect(String database) throws SQLException {
        return DriverManager.getConnection(String.format("jdbc:postgresql://localhost:%d/%s", port, database), USER,
                PASSWORD);
    }

    public void execute(String database, String... sql) throws SQLException {
        // Each call opens its own connection; the statements run in order, and the first one that
        // fails stops the rest.
        try (Connection connection = connect(database); Statement statement = connection.createStatement()) {
            for (String each : sql) {
                statement.execute(each);
            }
        }
    }

    private void pg(String command, String... args) throws IOException, InterruptedException {
        List<String> line = new ArrayList<>();
        if ("root".equals(System.getProperty("user.name"))) {
            line.addAll(List.of("runuser", "-u", "postgres", "--"));
        }
        line.add(bin.resolve(command).toString());
        line.addAll(Arrays.asList(args));
        run(line.toArray(new String[0]));
    }

    private void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve("commands.log").toFile()).start();
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + Files.readString(dir.resolve("commands.log")));
        }
    }

    @Override
    public void close() throws IOException, InterruptedException {
        try {
            // The pid file exists only while the server runs, so close also works after setup
            // failed before the server started.
            if (Files.exists(dir.resolve("data/postmaster.pid"))) {
                pg("pg_ctl", "-D", dir.resolve("data").toString(), "-m", "immediate", "-w", "stop");
            }
        } finally {
            // The directory is deleted in finally, so it is removed even if stopping the server
            // throws.
            FileUtils.deleteDirectory(dir.toFile());
        }
    }
}
