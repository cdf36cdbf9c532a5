/*
 * Runs the CLI against a PostgreSQL cluster started once for the class, saving model outputs into
 * it and reading tables and queries back through PostGIS bookmarks. startCluster creates the sites
 * table and a pgpass file. Each test's setUp registers the defaults, postgis and optional beta
 * plugins, and run writes a project whose bookmark b takes the test's settings, then runs model m
 * with --beta. query reads tables straight over JDBC, so tests can check what a save stored, down
 * to column types and geometry registration.
 */
package nz.org.telbero.engine.cli;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nz.org.telbero.postgis.PostgresCluster;

/**
 * PostGIS bookmarks through {@link Main}, against a throwaway cluster whose password the JDBC driver reads from a
 * password file of the test's own.
 */
public class PostGISTest {

  /**
   * Shared by every test in the class, so a table one test creates is still there for the next.
   */
  static PostgresCluster cluster;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  final MainTest cli = new MainTest();
  Path dir;

  @BeforeClass
  public static void startCluster() throws Exception {
    cluster = new PostgresCluster();
    // Row 2 has a NULL value, which reads back as an empty CSV field.
    cluster.execute(PostgresCluster.DATABASE,
        "CREATE TABLE sites (id bigint PRIMARY KEY, name text, value double precision, geom geometry(Point, 4326))",
        "INSERT INTO sites VALUES (1, 'a', 1.5, ST_SetSRID(ST_MakePoint(174.7, -41.3), 4326)), "
            + "(2, 'b', NULL, ST_SetSRID(ST_MakePoint(172.6, -43.5), 4326))");
    Path passwords = Files.createTempFile("pgpass", "");
    // A pgpass line is host:port:database:user:password, with * matching any database. The JDBC
    // driver finds the file through the org.postgresql.pgpassfile system property, set for the
    // whole JVM, so locations need not carry the password.
    Files.writeString(passwords, String.format("localhost:%d:*:%s:%s%n", cluster.port, PostgresCluster.USER,
        PostgresCluster.PASSWORD));
    passwords.toFile().deleteOnExit();
    System.setProperty("org.postgresql.pgpassfile", passwords.toString());
  }

  @AfterClass
  public static void stopCluster() throws Exception {
    // JUnit 4 runs @AfterClass even when @BeforeClass failed, so cluster may still be null here.
    if (cluster != null) {
      cluster.close();
    }
  }

  @Before
  public void setUp() throws IOException {
    cli.tmp = tmp;
    cli.setUp();
    cli.write(cli.appHome.resolve("plugins/defaults/plugin.properties"),
        "id=defaults\nclass=nz.org.telbero.engine.defaults.Plugin\n");
    cli.write(cli.appHome.resolve("plugins/postgis/plugin.properties"), "id=postgis\nclass=nz.org.telbero.postgis.Plugin\n");
    cli.write(cli.appHome.resolve("plugins-optional/beta/plugin.properties"), "id=beta\nclass=nz.org.telbero.beta.Plugin\n");
    dir = tmp.newFolder("project").toPath();
    cli.write(dir.resolve("assets.csv"), "id,name,value\n1,house,100\n2,shop,250\n");
  }

  /**
   * Runs model m with --beta, whose pipeline reads bookmark b of the given settings, with its outputs going to the
   * given place; gives its exit status.
   */
  int run(String bookmark, String pipeline, String output) throws IOException {
    cli.write(dir.resolve("m.txt"), pipeline + "\n");
    // The project also holds an assets bookmark on assets.csv, so a pipeline may read assets
    // instead of b.
    Path project = cli.write(dir.resolve("project.ini"), "[bookmark b]\n" + bookmark
        + "\n[bookmark assets]\nlocation = assets.csv\n[model m]\nframework = pipeline\nlocation = m.txt\n");
    return cli.run("--beta", "-P", project.toString(), "model", "run", "m", "-o", output);
  }

  int run(String bookmark, String pipeline) throws IOException {
    // Prepends the read of bookmark b and sends CSV output to the out folder.
    return run(bookmark, "input(relation: 'b') -> " + pipeline, dir + "/out");
  }

  /**
   * The rows of the query, a line each, their values separated by commas.
   */
  static String query(String sql) throws SQLException {
    StringBuilder rows = new StringBuilder();
    try (Connection connection = cluster.connect(PostgresCluster.DATABASE);
        ResultSet result = connection.createStatement().executeQuery(sql)) {
      while (result.next()) {
        // JDBC numbers columns from 1. getString of an SQL NULL gives null, which StringBuilder
        // appends as the text null; a row reads like 1,house,POINT(175 -41).
        for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
          rows.append(i > 1 ? "," : "").append(result.getString(i));
        }
        rows.append("\n");
      }
    }
    return rows.toString();
  }

  @Test
  public void aModelSavesToPostGISAndAnotherReadsTheTableBack() throws Exception {
    // This pipeline reads assets, not b. Longitude is 174 plus value/100, so house (100) lands at
    // 175 and shop (250) at 176.5. The ST_AsText check shows it stored with longitude as x.
    assertThat(run("location = assets.csv", "input(relation: 'assets') -> select({id: int(id), name, "
        + "geom: create_point(-41.0, 174.0 + float(value) / 100, 'EPSG:4326')}) -> save(name: 'saved')",
        cluster.location()), equalTo(0));
    assertThat(cli.out, containsString("save: " + cluster.location() + "?layer=saved"));
    assertThat(query("SELECT id, name, ST_AsText(geom) FROM saved ORDER BY id"),
        equalTo("1,house,POINT(175 -41)\n2,shop,POINT(176.5 -41)\n"));
    assertThat(query("SELECT srid, type FROM geometry_columns WHERE f_table_name = 'saved'"), equalTo("4326,POINT\n"));
    // Bookmark b now names the saved table, so this run reads back what the first one wrote and
    // saves it as CSV.
    assertThat(run("location = " + cluster.location() + "\ntable = saved", "save(name: 'out')"), equalTo(0));
    assertThat(Files.readString(dir.resolve("out/out.csv")),
        equalTo("id,name,geom\n1,house,POINT (175 -41)\n2,shop,POINT (176.5 -41)\n"));
  }

  @Test
  public void valuesAreStoredInColumnsOfTheirKindsAndDecimalsNot() throws Exception {
    // d is numeric, the one column the first save leaves out.
    cluster.execute(PostgresCluster.DATABASE, "CREATE TABLE kinds AS SELECT 1.5::numeric AS d, "
        + "'2024-05-01 10:00'::timestamp AS t, 7 AS i, 2.5::real AS f, true AS b, 'x' AS s");
    String kinds = "location = " + cluster.location() + "\ntable = kinds";
    // l wraps s in a one-element list and is stored as text, [x]; the int i becomes bigint and the
    // real f double precision.
    assertThat(run(kinds, "input(relation: 'b') -> select({t, i, f, b, s, l: [s]}) -> save(name: 'stored')",
        cluster.location()), equalTo(0));
    assertThat(query("SELECT column_name, data_type FROM information_schema.columns WHERE table_name = 'stored' "
        + "ORDER BY ordinal_position"), equalTo("t,timestamp without time zone\ni,bigint\nf,double precision\n"
        + "b,boolean\ns,text\nl,text\n"));
    assertThat(query("SELECT t, i, f, b, s, l FROM stored"), equalTo("2024-05-01 10:00:00,7,2.5,t,x,[x]\n"));
    // Saving every column, d included, fails with exit status 1.
    assertThat(run(kinds, "input(relation: 'b') -> save(name: 'decimals')", cluster.location()), equalTo(1));
    assertThat(cli.err, containsString("d is a decimal"));
  }

  @Test
  public void aBookmarkReadsATableOrAQueryWithItsGeometry() throws IOException {
    // reproject to EPSG:4326 writes latitude first, so lon holds POINT (-41.3 174.7) against
    // geom's POINT (174.7 -41.3).
    assertThat(run("location = " + cluster.location() + "\ntable = sites",
        "select({id, name, value, geom, lon: reproject(geom, 'EPSG:4326')}) -> save(name: 'out')"), equalTo(0));
    assertThat(Files.readString(dir.resolve("out/out.csv")), equalTo("id,name,value,geom,lon\n"
        + "1,a,1.5,POINT (174.7 -41.3),POINT (-41.3 174.7)\n2,b,,POINT (172.6 -43.5),POINT (-43.5 172.6)\n"));
    // Row b's NULL value does not satisfy value > 1, so only a comes back.
    assertThat(run("location = " + cluster.location() + "\nquery = SELECT name FROM sites WHERE value > 1",
        "save(name: 'out')"), equalTo(0));
    assertThat(Files.readString(dir.resolve("out/out.csv")), equalTo("name\na\n"));
  }

  @Test
  public void aWrongPasswordOrAnUnknownTableIsReadable() throws IOException {
    // A wrong password put into the location itself makes the login fail, even with the pgpass
    // file in place.
    assertThat(run("location = " + cluster.location().replace("telbero@", "telbero:wrong@") + "\ntable = sites",
        "save(name: 'out')"), equalTo(1));
    assertThat(cli.err, containsString("Could not connect to the PostGIS database"));
    assertThat(cli.err, containsString("password authentication failed"));
    // The unknown table reaches the server, and the server's own error text is passed on to the
    // user.
    assertThat(run("location = " + cluster.location() + "\ntable = nope", "save(name: 'out')"), equalTo(1));
    assertThat(cli.err, containsString("relation \"nope\" does not exist"));
  }
}
