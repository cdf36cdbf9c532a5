/*
 * Runs pipelines through the command line that read GeoJSON, KML and WFS bookmarks and write
 * GeoJSON, KML, CSV and GeoPackage outputs. Each output is then parsed with a separate reader: a
 * JSON parser, an XML DOM parser, or SQLite over JDBC. setUp writes the input files into a project
 * folder that has the defaults plugin. runModel rewrites the pipeline and project file for each
 * run, so a later run in a test can read what an earlier one saved.
 */
package nz.org.telbero.engine.cli;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.startsWith;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.parser.JSONParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;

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
    // The features differ in properties and geometry: Wellington has an integer pop, Nowhere a
    // fractional pop and a null geometry, and Auckland no pop at all. Single quotes are turned
    // into double quotes so the JSON can be written without escaping.
    cli.write(dir.resolve("places.geojson"), ("{'type': 'FeatureCollection', 'features': ["
        + "{'type': 'Feature', 'geometry': {'type': 'Point', 'coordinates': [174.75, -41.25]},"
        + " 'properties': {'name': 'Wellington', 'pop': 215000, 'capital': true}},"
        + "{'type': 'Feature', 'geometry': {'type': 'Polygon', 'coordinates': [[[174.5, -36.5], [175, -36.5],"
        + " [175, -36], [174.5, -36.5]]]}, 'properties': {'name': 'Auckland', 'capital': false}},"
        + "{'type': 'Feature', 'geometry': null, 'properties': {'name': 'Nowhere', 'pop': 1.5}}]}").replace('\'', '"'));
    // The first placemark has an escaped ampersand and one extended data value; the second is a
    // line with no extended data.
    cli.write(dir.resolve("sites.kml"), "<kml xmlns='http://www.opengis.net/kml/2.2'><Document><Placemark>"
        + "<name>Hut &amp; Co</name><ExtendedData><Data name='beds'><value>12</value></Data></ExtendedData>"
        + "<Point><coordinates>172.5,-43.5</coordinates></Point></Placemark><Placemark><name>Track</name>"
        + "<LineString><coordinates>172,-43 172.1,-43.1</coordinates></LineString></Placemark></Document></kml>");
    // A feature collection cut off after its opening bracket, so reading it fails.
    cli.write(dir.resolve("bad.geojson"), "{\"type\": \"FeatureCollection\", \"features\": [");
  }

  /**
   * Returns the command's exit status. The output path is resolved in the project folder: the
   * GeoPackage test passes out.gpkg, and the other tests pass the folder out.
   */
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
        // JDBC numbers columns from 1. Each value is written as text, except a byte array, which
        // is read as a point blob.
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
    // A GeoPackage geometry blob has the srs_id as a 4-byte integer at offset 4, and a point's
    // well-known binary ends with x and y as two 8-byte doubles, so the last 16 bytes hold them.
    // The whole blob is read little-endian, so only blobs written in that byte order give the
    // right numbers.
    ByteBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
    return "srs " + buffer.getInt(4) + " POINT(" + buffer.getDouble(blob.length - 16) + " "
        + buffer.getDouble(blob.length - 8) + ")";
  }

  @Test
  public void geoJsonAndKmlBookmarksAreSavedAsGeoJsonAndKmlAndReadBack() throws Exception {
    String bookmarks = "[bookmark places]\nlocation = places.geojson\n[bookmark sites]\nlocation = sites.kml\n"
        + "[bookmark written]\nlocation = out/places.geojson\n[bookmark bad]\nlocation = bad.geojson\n"
        + "[bookmark written_sites]\nlocation = out/sites.kml\n";
    // Each input is saved twice, once in its own format and once as CSV; the CSV copies are what
    // the round trip below is compared against. create_point takes lat, then lon.
    assertThat(runModel(bookmarks, "input(relation: 'places') -> save(name: 'places', format: 'geojson')\n"
        + "input(relation: 'places') -> save(name: 'direct')\n"
        + "input(relation: 'sites') -> save(name: 'sites', format: 'kml')\n"
        + "input(relation: 'sites') -> save(name: 'direct_sites')\n"
        + "input(relation: 'assets') -> select({name, at: create_point(float(lat), float(lon), 'EPSG:4326')})"
        + " -> save(name: 'assets', format: 'geojson')", "out"), equalTo(0));
    String places = Files.readString(dir.resolve("out/places.geojson"));
    new JSONParser().parse(places);
    // Properties are merged over all features. pop becomes floating because one value is 1.5, so
    // 215000 is written as 215000.0, and a property a feature lacks is written as null.
    assertThat(places, equalTo(("{'type':'FeatureCollection','features':[\n"
        + "{'type':'Feature','geometry':{'type':'Point','coordinates':[174.75,-41.25]},"
        + "'properties':{'name':'Wellington','pop':215000.0,'capital':true}},\n"
        + "{'type':'Feature','geometry':{'type':'Polygon','coordinates':[[[174.5,-36.5],[175,-36.5],[175,-36],"
        + "[174.5,-36.5]]]},'properties':{'name':'Auckland','pop':null,'capital':false}},\n"
        + "{'type':'Feature','geometry':null,'properties':{'name':'Nowhere','pop':1.5,'capital':null}}\n]}\n")
        .replace('\'', '"')));
    Map<?, ?> assets = (Map<?, ?>) new JSONParser().parse(Files.readString(dir.resolve("out/assets.geojson")));
    // The point was made from lat -41.5 and lon 174.25, and GeoJSON writes its coordinates as lon,
    // lat.
    assertThat(((Map<?, ?>) ((List<?>) assets.get("features")).get(0)).get("geometry").toString(),
        equalTo("{\"coordinates\":[174.25,-41.5],\"type\":\"Point\"}"));
    NodeList placemarks = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(dir.resolve("out/sites.kml").toFile()).getElementsByTagName("Placemark");
    assertThat(placemarks.getLength(), equalTo(2));
    // The first placemark's text, with whitespace collapsed, joins the decoded name, the extended
    // data value and the coordinates.
    assertThat(placemarks.item(0).getTextContent().replaceAll("\\s+", " ").trim(),
        equalTo("Hut & Co 12 172.5,-43.5"));

    assertThat(runModel(bookmarks, "input(relation: 'written') -> save(name: 'back')\n"
        + "input(relation: 'written_sites') -> save(name: 'back_sites')", "out"), equalTo(0));
    // Reading the written GeoJSON and KML back gives the same CSV as reading the source files
    // directly.
    assertThat(Files.readString(dir.resolve("out/back.csv")), equalTo(Files.readString(dir.resolve("out/direct.csv"))));
    assertThat(Files.readString(dir.resolve("out/back_sites.csv")),
        equalTo(Files.readString(dir.resolve("out/direct_sites.csv"))));
    assertThat(runModel(bookmarks, "input(relation: 'bad') -> save(name: 'bad')", "out"), equalTo(1));
    // The truncated file makes the run fail with status 1, and the message names the file and the
    // parser's complaint.
    assertThat(cli.err, containsString("Could not read " + dir.resolve("bad.geojson") + " as JSON: Unexpected token"));
  }

  @Test
  public void wfsBookmarksReadATypeOfTheService() throws Exception {
    cli.write(dir.resolve("towns.gml"), "<wfs:FeatureCollection xmlns:wfs='http://www.opengis.net/wfs' "
        + "xmlns:gml='http://www.opengis.net/gml' xmlns:nz='http://example.org/nz'><gml:featureMember><nz:towns>"
        + "<nz:the_geom><gml:Point srsName='EPSG:2193'><gml:coordinates>1748735.5,5427916.2</gml:coordinates>"
        + "</gml:Point></nz:the_geom><nz:name>Wellington</nz:name></nz:towns></gml:featureMember>"
        + "</wfs:FeatureCollection>");
    int port;
    // Opening a server socket on port 0 lets the system pick a free port; the socket is closed
    // again so the child process can bind to it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Starts a separate Java process that runs the single source file under stubs/wfs with the GML
    // file and the port, merging its error output into its standard output.
    Process wfs = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), "stubs/wfs/WfsStandIn.java", dir.resolve("towns.gml").toString(),
        Integer.toString(port)).redirectErrorStream(true).start();
    try {
      // Waiting for the first line the process prints keeps the models from running before it is
      // listening.
      assertThat(new BufferedReader(new InputStreamReader(wfs.getInputStream())).readLine(),
          containsString("WFS stand-in serving [towns]"));
      String bookmarks = "[bookmark towns]\nformat = wfs\nlocation = http://127.0.0.1:" + port + "/wfs?typeName=towns\n"
          + "[bookmark lakes]\nformat = wfs\nlocation = http://127.0.0.1:" + port + "/wfs?typeName=lakes\n";
      // The towns feature is in EPSG:2193; reprojected to EPSG:4326, its point is written latitude
      // first, starting -41.2865025.
      assertThat(runModel(bookmarks, "input(relation: 'towns') -> select({name, at: reproject(geometry, 'EPSG:4326')})"
          + " -> save(name: 'towns')", "out"), equalTo(0));
      assertThat(Files.readString(dir.resolve("out/towns.csv")),
          startsWith("name,at\nWellington,POINT (-41.2865025"));
      assertThat(runModel(bookmarks, "input(relation: 'lakes') -> save(name: 'lakes')", "out"), equalTo(1));
      // A type the service does not offer fails the run, and the message lists the types it has.
      assertThat(cli.err, containsString("has no feature type 'lakes'; its types are: [towns]"));
    } finally {
      // The child process is stopped even when an assertion fails.
      wfs.destroy();
    }
  }

  @Test
  public void geoPackageTablesAreWrittenAndReplaced() throws Exception {
    String pipeline = "input(relation: 'assets') -> select({name, n: int(id), at: create_point(float(lat), float(lon), "
        + "'EPSG:4326')}) -> save(name: 'assets')\ninput(relation: 'places') -> save(name: 'places')";
    // The same two saves run twice into one file; the row counts below show the second run
    // replaced each table rather than adding to it.
    for (int run = 0; run < 2; run++) {
      assertThat(runModel("[bookmark places]\nlocation = places.geojson\n", pipeline, "out.gpkg"), equalTo(0));
    }
    try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("out.gpkg"))) {
      assertThat(rows(conn, "select * from assets"), contains("school|1|srs 4326 POINT(174.25 -41.5)",
          "house|2|srs 4326 POINT(174.5 -36.75)"));
      // geometry is null gives 1 only for Nowhere, the feature without a geometry.
      assertThat(rows(conn, "select name, pop, geometry is null from places"),
          contains("Wellington|215000.0|0", "Auckland|null|0", "Nowhere|1.5|1"));
      assertThat(rows(conn, "select table_name, data_type, srs_id from gpkg_contents"),
          contains("assets|features|4326", "places|features|4326"));
      // places mixes points, a polygon and a null geometry, so its column is registered with the
      // general Geometry type, while assets has only points.
      assertThat(rows(conn, "select * from gpkg_geometry_columns"),
          contains("assets|at|Point|4326|0|0", "places|geometry|Geometry|4326|0|0"));
    }
  }
}
