/*
 * Runs pipelines through the command line, reusing MainTest for the application home and output
 * capture, with the beta plugin installed as an optional plugin that --beta turns on. setUp writes
 * the plugin descriptors, two CSV files and two adjacent 2 by 2 ASCII grids. run writes the
 * pipeline and the project file on each call, then reads back the saved CSV. Every run in a test
 * writes to the same out folder, so a later run can read what an earlier one saved.
 */
package nz.org.telbero.engine.cli;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The beta plugin's steps and functions, through {@link Main} with {@code --beta} as a user runs them.
 */
public class BetaTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  final MainTest cli = new MainTest();
  Path dir;

  @Before
  public void setUp() throws IOException {
    // MainTest is used here as a plain object, so its temporary folder rule is handed over and its
    // setUp is called by hand.
    cli.tmp = tmp;
    cli.setUp();
    cli.write(cli.appHome.resolve("plugins/defaults/plugin.properties"),
        "id=defaults\nclass=nz.org.telbero.engine.defaults.Plugin\n");
    // The beta plugin is placed under plugins-optional rather than plugins, so it is loaded only
    // when the command line asks for it.
    cli.write(cli.appHome.resolve("plugins-optional/beta/plugin.properties"), "id=beta\nclass=nz.org.telbero.beta.Plugin\n");
    dir = tmp.newFolder("project").toPath();
    cli.write(dir.resolve("assets.csv"), "name,value,use,region\nhouse,100,house,north\nshop,250,shop,south\n"
        + "school,400,public,north\n");
    cli.write(dir.resolve("events.csv"), "region,loss,year\nnorth,10,0.2\nnorth,5,0.7\nnorth,20,2.5\nsouth,7,1.1\n");
    // Both grids share this header: 2 rows and 2 columns of 100-unit cells starting at y 5000, so
    // west spans x 1000 to 1200 and east spans x 1200 to 1400. The west grid's lower right cell
    // holds the no-data value.
    String header = "ncols 2\nnrows 2\nyllcorner 5000\ncellsize 100\nNODATA_value -9999\n";
    cli.write(dir.resolve("grids/west.asc"), header + "xllcorner 1000\n1 2\n3 -9999\n");
    cli.write(dir.resolve("grids/east.asc"), header + "xllcorner 1200\n10 20\n30 40\n");
  }

  /**
   * Runs the pipeline as model m, with --beta or without, and gives the output out, which it saves unless it saves
   * its outputs itself.
   */
  String run(boolean beta, String pipeline) throws IOException {
    // The check is textual: any occurrence of save( in the pipeline stops the save to out from
    // being appended.
    cli.write(dir.resolve("m.txt"), pipeline + (pipeline.contains("save(") ? "" : " -> save(name: 'out')") + "\n");
    // The written bookmark points at the GeoTIFF that a save named cells with the geotiff format
    // leaves in the out folder.
    Path project = cli.write(dir.resolve("project.ini"), "[bookmark assets]\nlocation = assets.csv\n"
        + "[bookmark events]\nlocation = events.csv\n[bookmark west]\nlocation = grids/west.asc\ncrs = EPSG:2193\n"
        + "[bookmark mosaic]\nlocation = grids\nformat = mosaic\ncrs = EPSG:2193\n"
        + "[bookmark written]\nlocation = out/cells.tif\n[model m]\nframework = pipeline\nlocation = m.txt\n");
    String[] args = {"--beta", "-P", project.toString(), "model", "run", "m", "-o", dir + "/out"};
    // Without beta, the first argument, --beta, is dropped from the array.
    if (cli.run(beta ? args : java.util.Arrays.copyOfRange(args, 1, args.length)) != 0) {
      return cli.err;
    }
    // A failing run returns its error output, and a run that saved nothing to out.csv returns
    // empty text.
    return Files.exists(dir.resolve("out/out.csv")) ? Files.readString(dir.resolve("out/out.csv")) : "";
  }

  @Test
  public void betaFunctionsAreKnownOnlyWithBetaWhichWarns() throws IOException {
    String pipeline = "input(relation: 'assets') -> select({name, n: call('abs', -2)})";
    assertThat(run(true, pipeline), equalTo("name,n\nhouse,2\nshop,2\nschool,2\n"));
    assertThat(cli.err, containsString("WARNING: Beta features are enabled"));
    // The altered pipeline calls switch, a beta function, which is unknown without --beta.
    assertThat(run(false, pipeline.replace("call", "switch")), containsString("There is no function switch"));
  }

  @Test
  public void foreachRunsItsPipelineForEachItemAndUnionsTheOutputs() throws IOException {
    // Each item runs the inner pipeline once with $item bound to it, and the outputs follow one
    // another in item order: house's value 100 gives 50.0 at 0.5 and 200.0 at 2.0.
    assertThat(run(true, "input(relation: 'assets') -> foreach(items: [0.5, 2.0], pipeline: in -> "
        + "select({name, factor: $item, loss: float(value) * $item}))"), equalTo("name,factor,loss\n"
        + "house,0.5,50.0\nshop,0.5,125.0\nschool,0.5,200.0\nhouse,2.0,200.0\nshop,2.0,500.0\nschool,2.0,800.0\n"));
  }

  @Test
  public void betaFunctionsGiveTheirValues() throws IOException {
    assertThat(run(true, "input(relation: 'assets') -> select({name, "
        + "kind: switch(use, [{in: ['house', 'flat'], return: 'home'}, {in: ['shop'], return: 'work'}], 'other'), "
        + "t: list_to_tuple([name, value], ['a', 'b']), r: remove_attr({name, use}, 'name'), "
        + "region: lookup(lazy_lookup(bookmark('assets'), key: r -> r.use, value: r -> r.region), use)})"),
        equalTo("name,kind,t.a,t.b,r.use,region\nhouse,home,house,100,house,north\nshop,work,shop,250,shop,south\n"
            + "school,other,school,400,public,north\n"));
    // losses_by_period sums losses into one-year periods by year. North's 10 at 0.2 and 5 at 0.7
    // fall in the first period, nothing in the second, and 20 at 2.5 in the third, giving 15, 0
    // and 20. South's single 7 at 1.1 lands in the second period.
    assertThat(run(true, "input(relation: 'events') -> group(by: region, select: {region, "
        + "years: losses_by_period(to_list(float(loss)), to_list(float(year)), 1.0)})"),
        equalTo("region,years\nnorth,\"[15.0, 0.0, 20.0]\"\nsouth,\"[0.0, 7.0]\"\n"));
    assertThat(run(true, "input(relation: to_relation([{k: 'a', v: 1}, {k: 'b', v: 2}]))"),
        equalTo("k,v\na,1\nb,2\n"));
  }

  @Test
  public void aGeoTiffWrittenOfCellsOrOfACoverageOpensWithTheSameValues() throws IOException {
    String cells = "geometry,value\n\"POLYGON ((1000 5100, 1000 5200, 1100 5200, 1100 5100, 1000 5100))\",%s\n"
        + "\"POLYGON ((1100 5100, 1100 5200, 1200 5200, 1200 5100, 1100 5100))\",%s\n"
        + "\"POLYGON ((1000 5000, 1000 5100, 1100 5100, 1100 5000, 1000 5000))\",%s\n";
    // The cells become polygons with their values doubled; the no-data cell gives no row, so three
    // cells are written and read back as 2, 4 and 6.
    assertThat(run(true, "input(relation: to_relation(bookmark('west'))) -> select({geometry, value: value * 2}) "
        + "-> save(name: 'cells', format: 'geotiff')"), equalTo(""));
    assertThat(run(true, "input(relation: to_relation(bookmark('written')))"), equalTo(String.format(cells, 2.0, 4.0, 6.0)));
    // Saving a grid value, rather than cells, writes the coverage itself: it overwrites cells.tif
    // and reads back with the west grid's own values. Mapping the coverage first multiplies each
    // value by 10.
    run(true, "input(relation: to_relation([1])) -> select({grid: bookmark('west')}) "
        + "-> save(name: 'cells', format: 'geotiff')");
    assertThat(run(true, "input(relation: to_relation(bookmark('written')))"), equalTo(String.format(cells, 1.0, 2.0, 3.0)));
    run(true, "input(relation: to_relation([1])) -> select({grid: map_coverage(bookmark('west'), v -> v * 10)}) "
        + "-> save(name: 'cells', format: 'geotiff')");
    assertThat(run(true, "input(relation: to_relation(bookmark('written')))"),
        equalTo(String.format(cells, 10.0, 20.0, 30.0)));
  }

  @Test
  public void aMosaicOfAdjacentGridsSamplesEachSideRight() throws IOException {
    // Points are built northing first: 5150 lies in the upper row of each grid and 5000 on the
    // lower edge. x 1199 is in west's right column, whose lower cell is no data, so south is
    // empty. x 1200 is the first column of east, and x 1400, on east's right edge, still samples
    // east's right column.
    assertThat(run(true, "input(relation: to_relation([1050, 1199, 1200, 1250, 1400])) -> select({value, "
        + "north: sample_one(create_point(5150.0, float(value), 'EPSG:2193'), bookmark('mosaic')), "
        + "south: sample_one(create_point(5000.0, float(value), 'EPSG:2193'), bookmark('mosaic'))})"),
        equalTo("value,north,south\n1050,1.0,3.0\n1199,2.0,\n1200,10.0,30.0\n1250,10.0,30.0\n1400,20.0,40.0\n"));
  }
}
