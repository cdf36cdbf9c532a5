package nz.org.telbero.engine.cli;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GeoJSON, KML and WFS bookmarks, and GeoJSON, KML and GeoPackage outputs, through {@link Main} as a user runs them.
 */
public class FormatsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  final MainTest cli = new MainTest();
  Path dir;

  @Before
  public void setUp() throws IOException {
    cli.tmp = tmp;
    cli.setUp();
    dir = cli.projectFolder();
    cli.write(dir.resolve("assets.csv"), "id,name,lat,lon\n1,school,-41.5,174.25\n2,house,-36.75,174.5\n");
  }

  int runModel(String bookmarks, String pipeline, String output) throws IOException {
    cli.write(dir.resolve("m.txt"), pipeline + "\n");
    Path project = cli.write(dir.resolve("project.ini"), "[bookmark assets]\nlocation = assets.csv\n" + bookmarks
        + "[model m]\nframework = pipeline\nlocation = m.txt\n");
    return cli.run("-P", project.toString(), "model", "run", "m", "-o", dir.resolve(output).toString());
  }

  static List<String> rows(Connection conn, String sql) throws SQLException {
    List<String> rows = new ArrayList<>();
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
      while (rs.next()) {
        List<String> row = new ArrayList<>();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          Object value = rs.getObject(i);
          row.add(value instanceof byte[] ? point((byte[]) value) : String.valueOf(value));
        }
        rows.add(String.join("|", row));
      }
    }
    return rows;
  }

  /**
   * The srs_id and the x and y of a GeoPackage blob of a point.
   */
  static String point(byte[] blob) {
    ByteBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
    return "srs " + buffer.getInt(4) + " POINT(" + buffer.getDouble(blob.length - 16) + " "
        + buffer.getDouble(blob.length - 8) + ")";
  }

  @Test
  public void geoPackageTablesAreWrittenAndReplaced() throws Exception {
    String pipeline = "input(relation: 'assets') -> select({name, n: int(id), at: create_point(float(lat), float(lon), "
        + "'EPSG:4326')}) -> save(name: 'assets')";
    for (int run = 0; run < 2; run++) {
      assertThat(runModel("", pipeline, "out.gpkg"), equalTo(0));
    }
    try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("out.gpkg"))) {
      assertThat(rows(conn, "select * from assets"), contains("school|1|srs 4326 POINT(174.25 -41.5)",
          "house|2|srs 4326 POINT(174.5 -36.75)"));
      assertThat(rows(conn, "select table_name, data_type, srs_id from gpkg_contents"),
          contains("assets|features|4326"));
      assertThat(rows(conn, "select * from gpkg_geometry_columns"), contains("assets|at|Point|4326|0|0"));
    }
  }
}
