/*
 * Runs the program end to end through Main.run, using a fresh bootstrap each time. Each run gets
 * an application home, an environment map and streams that capture standard output and error;
 * tests then check the exit status, the captured text and the files written. setUp makes the
 * application home with its plugins and i18n folders, plus a separate user home named in the
 * environment. projectFolder and modelProject build projects on disk and are also used by the
 * other command-line tests, which call setUp themselves.
 */
package nz.org.telbero.engine.cli;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program through {@link Main} as a user would, against an application home and settings home of its own.
 */
public class MainTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  Path appHome;
  Path userHome;
  /**
   * Passed to Main.run as the environment, so a test can add a project path to it as a user would
   * set an environment variable.
   */
  Map<String, String> env = new HashMap<>();
  /**
   * Replaced by each run with what it wrote, so an assertion reads only the output of the latest
   * run.
   */
  String out;
  String err;

  @Before
  public void setUp() throws IOException {
    appHome = tmp.newFolder("app").toPath();
    Files.createDirectories(appHome.resolve("plugins"));
    Files.createDirectories(appHome.resolve("i18n"));
    userHome = tmp.newFolder("home").toPath();
    env.put(CliRoot.TELBERO_HOME_ENV, userHome.toString());
  }

  int run(String... args) {
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    // The streams auto-flush, so all written text is in the byte arrays once Main.run returns.
    int status = Main.run(new CliBootstrap(), appHome, args, env, new PrintStream(outBytes, true),
        new PrintStream(errBytes, true));
    out = outBytes.toString(StandardCharsets.UTF_8);
    err = errBytes.toString(StandardCharsets.UTF_8);
    return status;
  }

  Path write(Path path, String content) throws IOException {
    // Creates any missing parent folders, so nested paths such as plugins/defaults can be written
    // in one call.
    Files.createDirectories(path.getParent());
    return Files.writeString(path, content);
  }

  @Test
  public void usageVersionAndLicence() {
    assertThat(run(), equalTo(0));
    assertThat(out, containsString("Usage: telbero"));
    // The usage text lists the subpipeline command; running that command without a subcommand
    // prints its own usage and still exits 0.
    assertThat(out, containsString("subpipeline"));
    assertThat(run("subpipeline"), equalTo(0));
    assertThat(out, containsString("Usage: telbero subpipeline"));
    assertThat(run("--version"), equalTo(0));
    assertThat(out, containsString("telbero "));
    assertThat(run("--license"), equalTo(0));
    assertThat(out, containsString("licence"));
  }

  @Test
  public void projectDocsShowTheDescription() throws IOException {
    Path project = write(tmp.getRoot().toPath().resolve("p/project.ini"), "[project]\ndescription = Flood losses\n");
    assertThat(run("-P", project.toString(), "project", "docs"), equalTo(0));
    assertThat(out, containsString("# Project\n\nFlood losses\n\n## Sub-pipelines\n\nNone found"));

    // With no -P option, the project path is taken from the environment.
    env.put(CliRoot.TELBERO_PROJECT_ENV, project.toString());
    assertThat(run("project", "docs"), equalTo(0));
    assertThat(out, containsString("Flood losses"));

    // its folder as a URI without the closing slash; a project that imports a file that imports it back
    assertThat(run("-P", project.getParent().toUri().toString().replaceAll("/$", ""), "project", "docs"), equalTo(0));
    assertThat(out, containsString("Flood losses"));
    // b.ini imports project.ini, which in turn imports b.ini; docs still succeed and show the
    // description rather than looping.
    write(project.resolveSibling("b.ini"), "[project]\nimport = project.ini\n");
    write(project, "[project]\ndescription = Flood losses\nimport = b.ini\n");
    assertThat(run("project", "docs"), equalTo(0));
    assertThat(out, containsString("Flood losses"));
  }

  @Test
  public void noProjectIsOnlyAWarning() {
    // With no project found, the command still runs and exits 0, only warning.
    assertThat(run("subpipeline", "list"), equalTo(0));
    assertThat(err, containsString("No project file found"));
  }

  @Test
  public void missingOrBrokenProjectsAreNamed() throws IOException {
    assertThat(run("-P", "nowhere.ini", "project", "docs"), equalTo(1));
    assertThat(err, containsString("nowhere.ini"));

    Path broken = write(tmp.getRoot().toPath().resolve("broken.ini"), "[project\n");
    assertThat(run("-P", broken.toString(), "project", "docs"), equalTo(1));
    assertThat(err, containsString("broken.ini"));
    // A syntax error names the file and the line and shows no stack trace; with -e, frames from
    // the program's own classes appear.
    assertThat(err, containsString("Line 1"));
    assertThat(err, not(containsString("Exception")));
    assertThat(run("-e", "-P", broken.toString(), "project", "docs"), equalTo(1));
    assertThat(err, containsString("at nz.org.telbero"));
  }

  @Test
  public void projectProblemsAreListedOnlyWhenAsked() throws IOException {
    // Section a is declared twice. By default the run only hints at the flag that lists project
    // problems; with that flag, the duplicate section is reported as a warning. Both runs exit 0.
    Path project = write(tmp.getRoot().toPath().resolve("dup.ini"), "[project]\n[a]\nk = 1\n[a]\nk = 2\n");
    assertThat(run("-P", project.toString(), "project", "docs"), equalTo(0));
    assertThat(err, containsString("run telbero with --show-project-errors"));
    assertThat(run("--show-project-errors", "-P", project.toString(), "project", "docs"), equalTo(0));
    assertThat(err, containsString("WARNING: Section [a]"));
  }

  @Test
  public void pluginsFromSettingsAndBeta() throws IOException {
    // The settings name a plugin beta, which is looked up in the user home and does not exist
    // there, so the run fails. --no-beta lets the same run succeed, and --beta with another home
    // fails again on the missing beta plugin.
    write(userHome.resolve("settings.ini"), "[global]\nload-plugin = beta\n");
    assertThat(run("subpipeline", "list"), equalTo(1));
    assertThat(err, containsString("Plugin '" + userHome.resolve("beta") + "' does not exist"));
    assertThat(run("--no-beta", "subpipeline", "list"), equalTo(0));
    assertThat(run("--beta", "--home", tmp.newFolder("other").toString(), "subpipeline", "list"), equalTo(1));
    assertThat(err, containsString("beta' does not exist"));
  }

  @Test
  public void aPluginThatFailsToStartIsNamed() throws IOException {
    // The descriptor names a class that does not exist, so starting the plugin fails and the run
    // exits 1, naming the plugin's id.
    write(appHome.resolve("plugins/broken/plugin.properties"), "id=broken\nclass=nz.org.telbero.NoSuchPlugin\n");
    assertThat(run("subpipeline", "list"), equalTo(1));
    assertThat(err, containsString("Plugin 'broken' did not start"));
  }

  /**
   * A new project folder, with the defaults plugin in the app home.
   */
  Path projectFolder() throws IOException {
    // Only the defaults plugin is installed, and it supplies the steps and functions the pipelines
    // use.
    write(appHome.resolve("plugins/defaults/plugin.properties"),
        "id=defaults\nclass=nz.org.telbero.engine.defaults.Plugin\n");
    return tmp.newFolder("project").toPath();
  }

  /**
   * A project with two CSV bookmarks, a sub-pipeline and models, and the defaults plugin in the app home.
   */
  Path modelProject() throws IOException {
    Path dir = projectFolder();
    write(dir.resolve("assets.csv"), "id,name,value,region\n1,house,100,north\n2,shop,250,south\n3,school,400,north\n");
    write(dir.resolve("regions.csv"), "code,label\nnorth,Northland\nsouth,Southland\n");
    // losses multiplies each value by $factor, keeps losses above $threshold, sorts them largest
    // first and joins each to its region's label. factor comes from the model's parameters, while
    // threshold has no default.
    write(dir.resolve("losses.txt"), "input(relation: 'assets') -> select({name, region, loss: float(value) * $factor})"
        + " -> filter(loss > $threshold) -> sort(by: [loss], direction: 'desc') as big\n"
        + "big -> join(on: lhs.region = rhs.code) as joined\n"
        + "input(relation: 'regions') -> joined.rhs\n"
        + "joined -> select({name: lhs.name, loss: lhs.loss, region: rhs.label}) -> save(name: 'losses')\n");
    write(dir.resolve("scale.txt"), "in -> select({name, scaled: float(value) * $factor})\n");
    write(dir.resolve("scaled.txt"),
        "input(relation: 'assets') -> subpipeline(pipeline: 'scale', parameters: {factor: 3}) -> save(name: 'scaled')\n");
    write(dir.resolve("broken.txt"), "input(relation: 'assets') -> sortt(by: [name])\nfilter(loss >> 1)\n");
    return write(dir.resolve("project.ini"), "[bookmark assets]\nlocation = assets.csv\n"
        + "[bookmark regions]\nlocation = regions.csv\n"
        + "[subpipeline scale]\nlocation = scale.txt\ndescription = Scales values\nparam.factor = 2\n"
        + "param.factor.description = The scale\n"
        + "[model losses]\nframework = pipeline\nlocation = losses.txt\nparam.factor = 0.5\n"
        + "[model scaled]\nframework = pipeline\nlocation = scaled.txt\n"
        + "[model broken]\nframework = pipeline\nlocation = broken.txt\n");
  }

  @Test
  public void modelRunComputesFiltersSortsJoinsAndSaves() throws IOException {
    Path project = modelProject();
    Path outputs = tmp.getRoot().toPath().resolve("out");
    // With factor 0.5, the values 100, 250 and 400 give losses 50, 125 and 200. A threshold of 60
    // keeps school and shop in descending order, and the join replaces their region codes with
    // labels.
    assertThat(run("-P", project.toString(), "model", "run", "losses", "-o", outputs.toString(), "-p", "threshold=60"),
        equalTo(0));
    assertThat(out, containsString(outputs.resolve("losses.csv").toUri().toString()));
    assertThat(Files.readString(outputs.resolve("losses.csv")),
        equalTo("name,loss,region\nschool,200.0,Northland\nshop,125.0,Southland\n"));

    assertThat(run("-P", project.toString(), "model", "run", "losses", "-o", outputs.toString(), "-p", "threshold=150"),
        equalTo(0));
    // A threshold of 150 leaves only school's 200.
    assertThat(Files.readString(outputs.resolve("losses.csv")), equalTo("name,loss,region\nschool,200.0,Northland\n"));
  }

  @Test
  public void modelRunErrorsAreReadable() throws IOException {
    Path project = modelProject();
    // threshold has no default, so omitting -p fails.
    assertThat(run("-P", project.toString(), "model", "run", "losses"), equalTo(1));
    assertThat(err, containsString("A value for threshold is required"));
    assertThat(run("-P", project.toString(), "model", "run", "broken"), equalTo(1));
    assertThat(err, containsString("Found '>' at line 2"));
    Files.writeString(project.resolveSibling("broken.txt"), "input(relation: 'assets') -> sortt(by: [name])\n");
    assertThat(run("-P", project.toString(), "model", "run", "broken"), equalTo(1));
    assertThat(err, containsString("There is no step called 'sortt'"));
    // The output path given is the project file itself, so writing there fails.
    assertThat(run("-P", project.toString(), "model", "run", "losses", "-p", "threshold=1", "-o", project.toString()),
        equalTo(1));
    assertThat(err, containsString("Could not write to " + project));
    // Without its CSV file, the assets bookmark resolves to nothing.
    Files.delete(project.resolveSibling("assets.csv"));
    assertThat(run("-P", project.toString(), "model", "run", "losses", "-p", "threshold=1"), equalTo(1));
    assertThat(err, containsString("Nothing was found at"));
    assertThat(run("-P", project.toString(), "model", "run", "nope"), equalTo(1));
    assertThat(err, containsString("There is no model called 'nope'"));
  }

  @Test
  public void modelRunGroupsAndAggregates() throws IOException {
    Path project = modelProject();
    // North has 100 and 400, giving total 500, mean 250, count 2, max 400, median 250 and p90 400.
    // South has the single value 250, which is every statistic except its count of 1.
    Path pipeline = write(project.resolveSibling("regions.txt"), "input(relation: 'assets')"
        + " -> select({region, loss: float(value)}) -> group(by: region, select: {region, total: sum(loss),"
        + " mean: mean(loss), n: count(loss), top: max(loss), med: median(loss), p90: p90(loss)}) -> save(name: 'r')\n");
    Files.writeString(project, Files.readString(project)
        + "[model regions]\nframework = pipeline\nlocation = regions.txt\n");
    Path outputs = tmp.getRoot().toPath().resolve("out");
    assertThat(run("-P", project.toString(), "model", "run", "regions", "-o", outputs.toString()), equalTo(0));
    assertThat(Files.readString(outputs.resolve("r.csv")), equalTo("region,total,mean,n,top,med,p90\n"
        + "north,500.0,250.0,2,400.0,250.0,400.0\nsouth,250.0,250.0,1,250.0,250.0,250.0\n"));

    // Without the conversion to float, value stays text from the CSV, which sum does not accept.
    Files.writeString(pipeline, "input(relation: 'assets') -> group(select: {n: count(name), total: sum(value)})\n");
    assertThat(run("-P", project.toString(), "model", "run", "regions"), equalTo(1));
    assertThat(err, containsString("sum can not accept type 'text', must be one of [integer, floating, decimal]"));
    Files.writeString(pipeline, "input(relation: 'assets') -> group(select: {n: count(name, value)})\n");
    assertThat(run("-P", project.toString(), "model", "run", "regions"), equalTo(1));
    assertThat(err, containsString("Problems found with count(name, value)"));
    assertThat(err, containsString("1 arguments are needed, but 2 were given"));
  }

  @Test
  public void modelRunOfTheTableTemplate() throws IOException {
    Path project = modelProject();
    // The table template filters out the shop row with value 250, leaving house and school, both
    // in north, so the count by region is north 2. The output file is named output.csv.
    Files.writeString(project, Files.readString(project) + "[model t]\nframework = java\ntemplate = table\n"
        + "input = assets\nfunction = str\nfilter = value != '250'\naggregateByExpression = {region}\n"
        + "aggregateFunction = count\n");
    Path outputs = tmp.getRoot().toPath().resolve("out");
    assertThat(run("-P", project.toString(), "model", "run", "t", "-o", outputs.toString()), equalTo(0));
    assertThat(Files.readString(outputs.resolve("output.csv")), equalTo("region,count\nnorth,2\n"));
    // -p can override any model setting, including the template; a name that is neither a known
    // parameter nor a known aggregate function fails the run.
    assertThat(run("-P", project.toString(), "model", "run", "t", "-p", "template=nope"), equalTo(1));
    assertThat(err, containsString("There is no model template called 'nope'"));
    assertThat(run("-P", project.toString(), "model", "run", "t", "-p", "colour=red"), equalTo(1));
    assertThat(err, containsString("There is no parameter called 'colour'"));
    assertThat(run("-P", project.toString(), "model", "run", "t", "-p", "aggregateFunction=total"), equalTo(1));
    assertThat(err, containsString("There is no aggregate function called 'total'"));
  }

  @Test
  public void subpipelinesAreListedDescribedAndUsedAsSteps() throws IOException {
    Path project = modelProject();
    assertThat(run("-P", project.toString(), "subpipeline", "list"), equalTo(0));
    assertThat(out, containsString("scale  Scales values"));
    assertThat(run("-P", project.toString(), "subpipeline", "info", "scale"), equalTo(0));
    // The subpipeline's parameter is listed with its description and its default of 2, and project
    // docs show the same row in a Markdown table.
    assertThat(out, containsString("factor  The scale    2"));
    assertThat(run("-P", project.toString(), "project", "docs"), equalTo(0));
    assertThat(out, containsString("| `factor` | The scale | `2` |"));

    Path outputs = tmp.getRoot().toPath().resolve("out");
    // The scaled model passes factor 3 to the subpipeline, overriding its default of 2, so the
    // values 100, 250 and 400 become 300, 750 and 1200.
    assertThat(run("-P", project.toString(), "model", "run", "scaled", "-o", outputs.toString()), equalTo(0));
    assertThat(Files.readString(outputs.resolve("scaled.csv")),
        equalTo("name,scaled\nhouse,300.0\nshop,750.0\nschool,1200.0\n"));
  }

  /**
   * One model makes a shapefile of polygons in NZTM (EPSG:2193, northing first), a second reads it with points in
   * lat/long, and the shapefile that it saves is read back through a bookmark.
   */
  @Test
  public void modelRunReadsComputesOnAndWritesShapefiles() throws IOException {
    write(appHome.resolve("plugins/defaults/plugin.properties"),
        "id=defaults\nclass=nz.org.telbero.engine.defaults.Plugin\n");
    Path dir = tmp.newFolder("geo").toPath();
    // central is a 1000 by 1000 square, so its area is 1,000,000 and its centroid lies at 5427500,
    // 1748500 in the order given here.
    write(dir.resolve("zones.csv"), "name,pop,wkt\ncentral,1200,\"POLYGON ((5427000 1748000, 5428000 1748000, "
        + "5428000 1749000, 5427000 1749000, 5427000 1748000))\"\neast,35,\"POLYGON ((5430000 1750000, "
        + "5430500 1750000, 5430500 1750500, 5430000 1750500, 5430000 1750000))\"\n");
    write(dir.resolve("points.csv"), "id,lat,lon\na,-41.2865,174.7762\nb,-41.2,174.9\n");
    write(dir.resolve("make.txt"), "input(relation: 'zones.csv') -> select({geom: geom_from_wkt(wkt, 'EPSG:2193'), "
        + "name, pop: int(pop)}) -> save(name: 'zones', format: 'shapefile')\n");
    // The join keeps one row, central with point a. The 50-unit buffer around the point is a
    // polygon whose area, 7803.6, comes out a little under that of a true circle.
    write(dir.resolve("job.txt"), "input(relation: 'zones') -> select({the_geom, name, pop, area: area(the_geom), "
        + "centre: centroid(the_geom), wgs: reproject(the_geom, 'EPSG:4326')}) as zones\n"
        + "input(relation: 'points.csv') -> select({id, point: create_point(float(lat), float(lon), 'EPSG:4326')})"
        + " -> join(on: intersects(lhs.the_geom, rhs.point)).rhs\n"
        + "zones -> join.lhs\n"
        + "join -> select({geom: lhs.wgs, name: lhs.name, pop: lhs.pop, area: lhs.area, centre: lhs.centre, "
        + "point: rhs.id, circle: area(buffer(rhs.point, 50))}) -> save(name: 'hits', format: 'shapefile')\n");
    write(dir.resolve("back.txt"), "input(relation: 'hits') -> select({the_geom, name, pop, area, centre, point, "
        + "circle, again: area(the_geom)}) -> save(name: 'back')\n");
    Path project = write(dir.resolve("project.ini"), "[bookmark zones]\nlocation = data/zones.shp\n"
        + "[bookmark hits]\nlocation = data/hits.shp\n[bookmark gone]\nlocation = gone.shp\n"
        + "[model make]\nframework = pipeline\nlocation = make.txt\n"
        + "[model job]\nframework = pipeline\nlocation = job.txt\n"
        + "[model back]\nframework = pipeline\nlocation = back.txt\n"
        + "[model gone]\nframework = pipeline\nlocation = gone.txt\n");
    write(dir.resolve("gone.txt"), "input(relation: 'gone') -> save(name: 'gone', format: 'shapefile')\n");
    Path data = dir.resolve("data");
    // make writes zones.shp into data, where the zones bookmark finds it; job then writes hits.shp
    // beside it, and back reads hits through its bookmark.
    assertThat(run("-P", project.toString(), "model", "run", "make", "-o", data.toString()), equalTo(0));
    assertThat(run("-P", project.toString(), "model", "run", "job", "-o", data.toString()), equalTo(0));
    assertThat(out, containsString(data.resolve("hits.shp").toFile().toURI().toString()));
    // A shapefile is written with its index, attribute table, projection and code page side files.
    for (String extension : new String[] {"shx", "dbf", "prj", "cpg"}) {
      assertThat(Files.exists(data.resolve("hits." + extension)), equalTo(true));
    }
    assertThat(run("-P", project.toString(), "model", "run", "back", "-o", data.toString()), equalTo(0));
    String[] back = Files.readString(data.resolve("back.csv")).split("\n");
    // A header and one row: the single join result.
    assertThat(back.length, equalTo(2));
    // the corners of the first polygon in lon/lat, as PROJ gives them
    assertThat(back[1], containsString("(((174.7676428213"));
    assertThat(back[1], containsString("174.7795808510"));
    assertThat(back[1], containsString("-41.28569926"));
    assertThat(back[1], containsString(",central,1200,1000000.0,POINT (1748500 5427500),a,7803.6128807"));
    // The last column recomputes the area from the geometry read back, and it must stay within
    // 1000 of the square's 1,000,000.
    double again = Double.parseDouble(back[1].substring(back[1].lastIndexOf(',') + 1));
    assertThat(Math.abs(again - 1e6) < 1e3, equalTo(true));

    assertThat(run("-P", project.toString(), "model", "run", "gone"), equalTo(1));
    assertThat(err, containsString("Nothing was found at " + dir.resolve("gone.shp").toFile().toURI()));
    // An EPSG code that does not exist makes the CRS lookup fail, and the message quotes the code.
    Files.writeString(dir.resolve("make.txt"), Files.readString(dir.resolve("make.txt")).replace("2193", "99999"));
    assertThat(run("-P", project.toString(), "model", "run", "make"), equalTo(1));
    assertThat(err, containsString("found for code “99999”"));
  }
}
