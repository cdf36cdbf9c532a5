/*
 * Builds a project in a temporary folder and runs its pipeline model m through Main, comparing the
 * saved CSVs. The folder holds ASCII grids written here, GeoTIFFs and a polygon shapefile copied
 * from test resources, and any CSV relations a test gives. Each of these files becomes a bookmark.
 * The model-level tests cover sampling at points and over polygons, the coverage functions,
 * segmenting and readable errors. The remaining tests build a DatasetCoverage or
 * NearestNeighbourCoverage directly to pin down which cell holds an edge, how a geometry is cut
 * into cell parts, and the distance limit on the nearest tuple. project must be called before run,
 * which reads the file project returns and sets err.
 */
package nz.org.telbero.engine.data.coverage;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.WKTReader;

import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.cli.CliBootstrap;
import nz.org.telbero.engine.cli.CliRoot;
import nz.org.telbero.engine.cli.Main;
import nz.org.telbero.engine.function.ExpensiveResource;
import nz.org.telbero.engine.geo.NearestNeighbourIndex;
import nz.org.telbero.engine.types.Referenced;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.util.Pair;

import org.geotools.geometry.jts.ReferencedEnvelope;

/**
 * Grid files as bookmarks and the coverage functions, through model runs as a user gives them; the rules of cells,
 * no-data values, reference systems and segments.
 */
public class CoverageTest {

    /**
     * Relative paths resolve against the working directory, so the tests expect to be started from
     * the module root.
     */
    static final Path DATA = Paths.get("src/test/resources/nz/org/telbero/engine/data/coverage");

    /**
     * 3 by 2 cells of 100 m from (1750000, 5420000): 1 2 3 in the northern row, 4, no value and 6 in the southern one;
     * grid.tif holds the same.
     */
    static final String GRID = "ncols 3\nnrows 2\nxllcorner 1750000\nyllcorner 5420000\ncellsize 100\n"
            + "NODATA_value -9999\n1 2 3\n4 -9999 6\n";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Path project;
    String err;

    /**
     * A project beside the grids and the shapefile polys (A over the two western cells of the northern row, B over
     * the southern row from the middle of the second cell eastwards, past the grid), with the pipeline as model m.
     */
    Path project(String pipeline, String... csvs) throws IOException {
        Path dir = tmp.getRoot().toPath();
        // The fixtures are copied beside project.ini because each bookmark names its file by a
        // bare name.
        for (String name : List.of("grid.tif", "gridll.tif", "polys.shp", "polys.shx", "polys.dbf", "polys.prj")) {
            Files.copy(DATA.resolve(name), dir.resolve(name));
        }
        Files.writeString(dir.resolve("grid.asc"), GRID);
        // xllcenter puts the south-west cell's centre at (174.05, -40.95), so the 0.1 degree cells
        // span longitude 174.0 to 174.3 and latitude -41.0 to -40.8; all six cells have values.
        Files.writeString(dir.resolve("gridll.asc"),
                "ncols 3\nnrows 2\nxllcenter 174.05\nyllcenter -40.95\ncellsize 0.1\n10 20 30\n40 50 60\n");
        // The ASCII grid bookmarks are given a crs here because their headers name none; the
        // GeoTIFF bookmarks have none.
        StringBuilder ini = new StringBuilder("[bookmark grid]\nlocation = grid.asc\ncrs = EPSG:2193\n"
                + "[bookmark gridtif]\nlocation = grid.tif\n[bookmark gridll]\nlocation = gridll.asc\ncrs = EPSG:4326\n"
                + "[bookmark gridlltif]\nlocation = gridll.tif\n[bookmark polys]\nlocation = polys.shp\n"
                + "[model m]\nframework = pipeline\nlocation = m.txt\n");
        // csvs alternates relation name and CSV text, and each pair becomes name.csv plus a
        // bookmark of that name; an odd count throws when csvs[i + 1] is read.
        for (int i = 0; i < csvs.length; i += 2) {
            Files.writeString(dir.resolve(csvs[i] + ".csv"), csvs[i + 1]);
            ini.append(String.format("[bookmark %s]\nlocation = %s.csv\n", csvs[i], csvs[i]));
        }
        Files.writeString(dir.resolve("m.txt"), pipeline);
        return Files.writeString(dir.resolve("project.ini"), ini);
    }

    int run(Path projectFile) throws IOException {
        Path appHome = tmp.getRoot().toPath().resolve("app");
        // Sets up an application home with an i18n folder and the defaults plugin declared by id
        // and class.
        Files.createDirectories(appHome.resolve("i18n"));
        Files.createDirectories(appHome.resolve("plugins/defaults"));
        Files.writeString(appHome.resolve("plugins/defaults/plugin.properties"),
                "id=defaults\nclass=nz.org.telbero.engine.defaults.Plugin\n");
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // Standard output is discarded, and standard error is kept for the error tests.
        int status = Main.run(new CliBootstrap(), appHome, new String[] {"-P", projectFile.toString(), "model", "run", "m",
                "-o", tmp.getRoot().toPath().resolve("out").toString()},
                Map.of(CliRoot.TELBERO_HOME_ENV, appHome.toString()), new PrintStream(new ByteArrayOutputStream()),
                new PrintStream(errBytes, true));
        // Each call overwrites err, so a check sees only the latest run's messages.
        err = errBytes.toString(StandardCharsets.UTF_8);
        return status;
    }

    /**
     * Reads the CSV that save(name: ...) wrote under the out folder passed with -o.
     */
    String output(String name) throws IOException {
        return Files.readString(tmp.getRoot().toPath().resolve("out/" + name + ".csv"));
    }

    @Test
    public void gridsAreSampledAtPointsAndOverPolygons() throws IOException {
        // x of EPSG:2193 is northing; p3 is in the cell without a value, p4 outside, p5 at the south-east corner and
        // p6 where the second row's second and third cells meet the first row
        assertThat(run(project("input(relation: 'points') -> select({id, p: create_point(float(n), float(e), 'EPSG:2193')})"
                + " -> select({id, asc: sample_centroid(p, bookmark('grid')), tif: sample_one(p, bookmark('gridtif')),"
                + " all: sample(p, bookmark('grid'))}) -> save(name: 'points')\n"
                + "input(relation: 'll') -> select({id, p: create_point(float(lat), float(lon), 'EPSG:4326')})"
                + " -> select({id, asc: sample_centroid(p, bookmark('gridll')), tif: sample_one(p, bookmark('gridlltif')),"
                + " nz: sample_one(p, bookmark('grid'))}) -> save(name: 'll')\n"
                + "input(relation: 'polys') -> select({id, all: map(sample(the_geom, bookmark('grid')), s -> s.sampled),"
                + " one: sample_one(the_geom, bookmark('gridtif')), centroid: sample_centroid(the_geom, bookmark('grid'))})"
                + " -> save(name: 'polys')\n",
                "points", "id,n,e\np1,5420150,1750050\np2,5420050,1750250\np3,5420050,1750150\np4,5420050,1760000\n"
                        + "p5,5420000,1750300\np6,5420100,1750200\n",
                "ll", "id,lat,lon\nq1,-40.85,174.05\nq2,-40.95,174.25\nq3,-41.5,174.05\n"
                        + "q4,-41.3561808430651,174.793806788753\n")),
                equalTo(0));
        // grid spans eastings 1750000 to 1750300 and northings 5420000 to 5420200, so p1 falls in
        // the northern row's first cell (1) and p2 in the southern row's third cell (6). p5, on
        // the grid's outer corner, still gets 6, and p6 takes the cell to its south and east.
        // sample gives an empty list where sample_centroid and sample_one give nothing.
        assertThat(output("points"), equalTo("id,asc,tif,all\n"
                + "p1,1.0,1.0,\"[{geometry=POINT (5420150 1750050), sampled=1.0}]\"\n"
                + "p2,6.0,6.0,\"[{geometry=POINT (5420050 1750250), sampled=6.0}]\"\np3,,,[]\np4,,,[]\n"
                + "p5,6.0,6.0,\"[{geometry=POINT (5420000 1750300), sampled=6.0}]\"\n"
                + "p6,6.0,6.0,\"[{geometry=POINT (5420100 1750200), sampled=6.0}]\"\n"));
        // q4 is p1's cell in latitude and longitude
        assertThat(output("ll"), equalTo("id,asc,tif,nz\nq1,10.0,10.0,\nq2,60.0,60.0,\nq3,,,\nq4,,,1.0\n"));
        // q1 and q2 are gridll's north-west and south-east cell centres, so they get 10 and 60,
        // and q3 lies south of gridll. A's centroid, at easting 1750100, lies on the line between
        // its two cells and takes the eastern one, 2. B's middle cell has no value, so only 6 is
        // sampled there.
        assertThat(output("polys"), equalTo("id,all,one,centroid\nA,\"[1.0, 2.0]\",1.0,2.0\nB,[6.0],6.0,6.0\n"));
    }

    @Test
    public void coverageFunctionsInAModel() throws IOException {
        // zone is the id of the polygon holding the point, via relation_to_coverage. layer cuts
        // the 60 m circle (about 11310 m²) by the polygons and rounds each part's area, which
        // gives 9928 in A for p1. both samples two coverages at once, where b is gridtif times 10.
        // At p1, is_exposed is true for grid's 1 but false once the map makes that value 0. p3, in
        // the cell without a value, is not exposed either.
        assertThat(run(project("input(relation: 'points') -> select({id, p: create_point(float(n), float(e), 'EPSG:2193')})"
                + " -> select({id, zone: sample_centroid(p, relation_to_coverage(bookmark('polys'))).id,"
                + " layer: map(layer_intersection(buffer(p, 60), bookmark('polys')), f -> {f.id, a: round(area(f.the_geom))}),"
                + " both: sample_centroid(p, combine_coverages({a: bookmark('grid'),"
                + " b: map_coverage(bookmark('gridtif'), v -> v * 10)})), exposed: is_exposed(p, bookmark('grid')),"
                + " exposed_less_1: is_exposed(p, map_coverage(bookmark('grid'), v -> v - 1)),"
                + " parts: map(sample(buffer(p, 60), combine_coverages({a: bookmark('grid'),"
                + " z: relation_to_coverage(bookmark('polys'))})), s -> [s.sampled.a, s.sampled.z.id])}) -> save(name: 'f')\n"
                + "input(relation: 'points') -> filter(id = 'p1') -> select({"
                + "line: map(segment(geom_from_wkt('LINESTRING (5420000 1750000, 5420000 1750250)', 'EPSG:2193'), 100),"
                + " g -> length(g)), grid: map(segment_by_grid(geom_from_wkt('POLYGON ((0 0, 150 0, 150 150, 0 150, 0 0))',"
                + " 'EPSG:2193'), 100), g -> area(g)), ll: map(segment(geom_from_wkt('LINESTRING (-41 174, -41 174.01)',"
                + " 'EPSG:4326'), 300), g -> round(length(g)))}) -> save(name: 's')\n",
                "points", "id,n,e\np1,5420150,1750050\np3,5420050,1750150\np4,5420050,1760000\n")), equalTo(0));
        // p1's circle meets the first two cells, both in A, and the fourth, which A only touches
        assertThat(output("f"), equalTo("id,zone,layer,both.a,both.b,exposed,exposed_less_1,parts\n"
                + "p1,A,\"[{id=A, a=9928}]\",1.0,10.0,true,false,\"[[1.0, A], [2.0, A], [4.0, null]]\"\n"
                + "p3,B,\"[{id=B, a=4307}, {id=A, a=437}]\",,,false,false,"
                + "\"[[2.0, A], [4.0, null], [6.0, B], [6.0, null], [null, B]]\"\n"
                + "p4,,[],,,false,false,[]\n"));
        // 250 m of line cut every 100 m leaves 100, 100 and 50. The 150 m square on a 100 m grid
        // gives one full cell, two half cells and a quarter cell. The line in degrees is still cut
        // into 300 m pieces, and the last piece is the 242 m left over.
        assertThat(output("s"), equalTo("line,grid,ll\n\"[100.0, 100.0, 50.0]\",\"[10000.0, 5000.0, 5000.0, 2500.0]\","
                + "\"[300, 300, 242]\"\n"));
    }

    /**
     * Each bad bookmark is tried in turn by swapping the value of param.grid, and each one fails
     * the run with status 1 and names its file.
     */
    @Test
    public void filesThatAreNotGridsAndArgumentsThatAreNotCoveragesAreReadableErrors() throws IOException {
        Path dir = tmp.getRoot().toPath();
        Files.writeString(dir.resolve("bad.asc"), "ncols 3\nnrows 2\n1 2 3\n");
        Files.writeString(dir.resolve("bad.tif"), "not a tiff");
        Files.writeString(dir.resolve("nocrs.asc"), GRID);
        Path projectFile = project("input(relation: 'points') -> select({v: sample_one(create_point(1, 2, 'EPSG:2193'),"
                + " bookmark($grid))}) -> save(name: 'x')\n", "points", "id\n1\n");
        // The model takes its bookmark's name from param.grid, so each case below swaps only that
        // value; the three bad files get bookmarks here.
        Files.writeString(projectFile, Files.readString(projectFile).replace("location = m.txt", "location = m.txt\n"
                + "param.grid = 'grid'\n[bookmark bad]\nlocation = bad.asc\ncrs = EPSG:2193\n[bookmark badtif]\n"
                + "location = bad.tif\n[bookmark nocrs]\nlocation = nocrs.asc\n"));
        Files.writeString(projectFile, Files.readString(projectFile).replace("'grid'", "'bad'"));
        assertThat(run(projectFile), equalTo(1));
        assertThat(err, containsString("bad.asc is not a grid of format ascii-grid: its header has no cellsize"));
        Files.writeString(projectFile, Files.readString(projectFile).replace("'bad'", "'badtif'"));
        assertThat(run(projectFile), equalTo(1));
        assertThat(err, containsString("bad.tif is not a grid of format geotiff"));
        Files.writeString(projectFile, Files.readString(projectFile).replace("'badtif'", "'nocrs'"));
        // nocrs.asc holds the same valid grid as grid.asc, but its bookmark, unlike grid's, gives
        // no crs.
        assertThat(run(projectFile), equalTo(1));
        assertThat(err, containsString("nocrs.asc names no coordinate reference system: give the bookmark a crs"));
        // a relation without geometries, and a struct of other than coverages
        Files.writeString(dir.resolve("m.txt"),
                "input(relation: 'points') -> select({c: relation_to_coverage(bookmark('points'))})\n");
        // From here on the model is rewritten directly. param.grid still names 'nocrs', but the
        // new models no longer read it.
        assertThat(run(projectFile), equalTo(1));
        assertThat(err, containsString("struct(id: text) is not a geometry in a known coordinate reference system"));
        // combine_coverages needs a struct of coverages, and {id} holds text.
        Files.writeString(dir.resolve("m.txt"), "input(relation: 'points') -> select({c: combine_coverages({id})})\n");
        assertThat(run(projectFile), equalTo(1));
        assertThat(err, containsString("Argument coverages takes struct(), but struct(id: text) was given"));
    }

    SRIDSet sridSet = new SRIDSet();
    /**
     * Longitude-first WGS84 points, used to query the unit-level grids.
     */
    GeometryFactory lonLat = sridSet.getGeometryFactory(SRIDSet.EPSG4326_LONLAT);

    /**
     * 3 by 2 cells of 10 degrees from (0, 0), longitude first: 1 2 3 over no value, 5 and 6.
     */
    DatasetCoverage grid() {
        // The envelope runs from longitude 0 to 30 and latitude 0 to 20, so each of the 3 by 2
        // cells is 10 degrees. With NORTH_WEST_CORNER, the first three values fill the northern
        // row.
        return new DatasetCoverage(new ReferencedEnvelope(0, 30, 0, 20, SRIDSet.EPSG4326_LONLAT),
                Dataset2D.fromDoubles(3, 2, new double[] {1, 2, 3, Double.NaN, 5, 6}),
                DatasetCoverage.GridStartPoint.NORTH_WEST_CORNER, sridSet);
    }

    /**
     * Samples one point given longitude first; the expectations below show null outside the grid
     * and in the cell whose value is NaN.
     */
    Object at(DatasetCoverage grid, double x, double y) {
        return grid.evaluate(lonLat.createPoint(new Coordinate(x, y)));
    }

    @Test
    public void cellsHoldTheirWestAndNorthEdgesAndTheGridAllItsEdges() {
        DatasetCoverage grid = grid();
        // (30, 20) and (30, 0) still fall inside because the grid holds its east and south edges.
        // (0, 0) is the south-west cell, whose NaN reads as null.
        assertThat(Arrays.asList(at(grid, 0, 20), at(grid, 30, 20), at(grid, 30, 0), at(grid, 0, 0)),
                contains(1.0, 3.0, 6.0, null));
        // on the lines between cells: the cell to the east, and to the south
        assertThat(Arrays.asList(at(grid, 10, 15), at(grid, 20, 10), at(grid, 25, 10)), contains(2.0, 6.0, 6.0));
        // A thousandth of a degree past any edge gives null.
        assertThat(Arrays.asList(at(grid, 30.001, 5), at(grid, -0.001, 5), at(grid, 5, 20.001), at(grid, 5, -0.001)),
                contains(nullValue(), nullValue(), nullValue(), nullValue()));
        // the same point with latitude first
        assertThat(grid.evaluate(sridSet.getGeometryFactory(SRIDSet.EPSG4326_LATLON).createPoint(new Coordinate(15, 25))),
                equalTo(3.0));
        // Two one-cell arrays make a cell with two values, read as a list in which NaN becomes
        // null.
        assertThat(Dataset2D.fromDoublesArray(1, 1, new double[][] {{1}, {Double.NaN}}).getValue(0, 0),
                equalTo(Arrays.asList(1.0, null)));
    }

    /**
     * Renders each part as its value, a space and its area, so parts can be compared as strings.
     */
    List<String> parts(List<Pair<Geometry, Object>> parts) {
        return parts.stream().map(p -> p.getRight() + " " + p.getLeft().getArea()).collect(Collectors.toList());
    }

    /**
     * evaluateIntersection returns each cell part of the geometry with that cell's value, leaving
     * out cells without a value and anything past the grid.
     */
    @Test
    public void aGeometryMeetsTheCellsWithValuesThatItIsIn() throws Exception {
        DatasetCoverage grid = grid();
        WKTReader reader = new WKTReader(lonLat);
        // exactly the first cell: not those it touches
        assertThat(parts(grid.evaluateIntersection(reader.read("POLYGON ((0 10, 10 10, 10 20, 0 20, 0 10))"))),
                contains("1.0 100.0"));
        // over the cell without a value and past the grid
        assertThat(parts(grid.evaluateIntersection(reader.read("POLYGON ((5 5, 15 5, 15 15, 5 15, 5 5))"))),
                contains("1.0 25.0", "2.0 25.0", "5.0 25.0"));
        // A polygon wholly outside the grid gives no parts.
        assertThat(grid.evaluateIntersection(reader.read("POLYGON ((40 5, 50 5, 50 15, 40 5))")), empty());
        // in latitude first, the parts in latitude first too
        Geometry latLon = new WKTReader(sridSet.getGeometryFactory(SRIDSet.EPSG4326_LATLON))
                .read("LINESTRING (15 25, 15 35)");
        List<Pair<Geometry, Object>> line = grid.evaluateIntersection(latLon);
        assertThat(line.get(0).getRight(), equalTo(3.0));
        // The line from longitude 25 to 35 leaves the grid at 30, so only the part inside is
        // returned, still latitude first.
        assertThat(line.get(0).getLeft().toText(), equalTo("LINESTRING (15 25, 15 30)"));
    }

    @Test
    public void theNearestTupleWithinTheDistance() {
        Struct type = Struct.of("point", Referenced.of(Types.POINT, SRIDSet.EPSG4326_LONLAT), "id", Types.INTEGER);
        // metricMaxDistance caps matches at 10000 m, even though the points are given in degrees.
        NearestNeighbourIndex index = NearestNeighbourIndex.metricMaxDistance(type.getMember("point").get(), sridSet,
                SRIDSet.EPSG4326_LONLAT, 10000);
        // The supplier hands back this same index, so tuples inserted below are seen by the
        // coverage; the closer does nothing.
        NearestNeighbourCoverage coverage = new NearestNeighbourCoverage(new ExpensiveResource<>(p -> { }, "sites",
                () -> index), type, SRIDSet.EPSG4326_LONLAT, sridSet);
        // An empty index has no nearest tuple.
        assertThat(coverage.evaluate(lonLat.createPoint(new Coordinate(174, -41))), nullValue());
        index.insert(Tuple.ofValues(type, lonLat.createPoint(new Coordinate(174, -41)), 1L));
        index.insert(Tuple.ofValues(type, lonLat.createPoint(new Coordinate(174.1, -41)), 2L));
        Point near = lonLat.createPoint(new Coordinate(174.07, -41.02));
        // near is about 3.4 km from site 2 and 6.3 km from site 1, so id 2 is returned.
        assertThat(((Tuple) coverage.evaluate(near)).fetch(type.getMember("id").get()), equalTo(2L));
        // 0.1 degrees of latitude are 11 km
        assertThat(coverage.evaluate(lonLat.createPoint(new Coordinate(174, -41.1))), nullValue());
    }
}
