package nz.org.telbero.engine.cli;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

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

  static PostgresCluster cluster;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  final MainTest cli = new MainTest();
  Path dir;

  @BeforeClass
  public static void startCluster() throws Exception {
    cluster = new PostgresCluster();
    cluster.execute(PostgresCluster.DATABASE,
        "CREATE TABLE sites (id bigint PRIMARY KEY, name text, value double precision, geom geometry(Point, 4326))",
        "INSERT INTO sites VALUES (1, 'a', 1.5, ST_SetSRID(ST_MakePoint(174.7, -41.3), 4326)), "
            + "(2, 'b', NULL, ST_SetSRID(ST_MakePoint(172.6, -43.5), 4326))");
    Path passwords = Files.createTempFile("pgpass", "");
    Files.writeString(passwords, String.format("localhost:%d:*:%s:%s%n", cluster.port, PostgresCluster.USER,
        PostgresCluster.PASSWORD));
    passwords.toFile().deleteOnExit();
    System.setProperty("org.postgresql.pgpassfile", passwords.toString());
  }

  @AfterClass
  public static void stopCluster() throws Exception {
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
    dir = tmp.newFolder("project").toPath();
  }

  /**
   * Runs model m, whose pipeline reads bookmark b of the given settings, giving its exit status.
   */
  int run(String bookmark, String pipeline) throws IOException {
    cli.write(dir.resolve("m.txt"), "input(relation: 'b') -> " + pipeline + "\n");
    Path project = cli.write(dir.resolve("project.ini"), "[bookmark b]\n" + bookmark
        + "\n[model m]\nframework = pipeline\nlocation = m.txt\n");
    return cli.run("-P", project.toString(), "model", "run", "m", "-o", dir + "/out");
  }

  @Test
  public void aBookmarkReadsATableOrAQueryWithItsGeometry() throws IOException {
    assertThat(run("location = " + cluster.location() + "\ntable = sites",
        "select({id, name, value, geom, lon: reproject(geom, 'EPSG:4326')}) -> save(name: 'out')"), equalTo(0));
    assertThat(Files.readString(dir.resolve("out/out.csv")), equalTo("id,name,value,geom,lon\n"
        + "1,a,1.5,POINT (174.7 -41.3),POINT (-41.3 174.7)\n2,b,,POINT (172.6 -43.5),POINT (-43.5 172.6)\n"));
    assertThat(run("location = " + cluster.location() + "\nquery = SELECT name FROM sites WHERE value > 1",
        "save(name: 'out')"), equalTo(0));
    assertThat(Files.readString(dir.resolve("out/out.csv")), equalTo("name\na\n"));
  }

  @Test
  public void aWrongPasswordOrAnUnknownTableIsReadable() throws IOException {
    assertThat(run("location = " + cluster.location().replace("telbero@", "telbero:wrong@") + "\ntable = sites",
        "save(name: 'out')"), equalTo(1));
    assertThat(cli.err, containsString("Could not connect to the PostGIS database"));
    assertThat(cli.err, containsString("password authentication failed"));
    assertThat(run("location = " + cluster.location() + "\ntable = nope", "save(name: 'out')"), equalTo(1));
    assertThat(cli.err, containsString("relation \"nope\" does not exist"));
  }
}
