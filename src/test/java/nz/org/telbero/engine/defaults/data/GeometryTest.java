/*
 * Tests shapefiles that ShapefileWriter2 writes and that are read back through a bookmark by
 * location. It covers null geometries, dBase column types, name truncation, axis order,
 * reprojection, and the geometry functions and predicates evaluated as constant expressions. setUp
 * registers only the shapefile resolver and the geometry functions in an empty project.
 * writeAndRead closes the writer before resolving, so the file is complete when it is read.
 * Problems from both the writer and the binding context collect in one list that the tests
 * inspect.
 */
package nz.org.telbero.engine.defaults.data;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.closeTo;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.util.AffineTransformation;
import org.locationtech.jts.io.WKTReader;

import nz.org.telbero.engine.DefaultEngine;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.TemporaryDirectoryTestHelper;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.bind.DefaultBindingContext;
import nz.org.telbero.engine.data.Bookmark;
import nz.org.telbero.engine.output.ShapefileWriter2;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.rl.GeometryFunctions;
import nz.org.telbero.engine.types.Geom;
import nz.org.telbero.engine.types.MultiGeom;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Referenced;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Shapefiles written by {@link ShapefileWriter2} and read back through their bookmarks, reference systems and the
 * geometry functions.
 */
public class GeometryTest implements TemporaryDirectoryTestHelper {

    /**
     * The coordinates put the northing first. The square is 1000 by 1000 with a 100 by 100 hole,
     * so its area is 1,000,000 − 10,000 = 990,000 and its perimeter is 4,000 + 400 = 4,400.
     */
    static final String SQUARE = "POLYGON ((5427000 1748000, 5428000 1748000, 5428000 1749000, 5427000 1749000, "
            + "5427000 1748000), (5427200 1748200, 5427300 1748200, 5427300 1748300, 5427200 1748300, 5427200 1748200))";

    DefaultEngine engine = new DefaultEngine();
    Path dir;
    Project project;
    SRIDSet sridSet;
    BindingContext context;
    /**
     * The writer and the binding context both add to this list.
     */
    List<Problem> problems = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        dir = createTempDirectory("geometry");
        engine.getBinders().addAll(DefaultBindingContext.DEFAULT_BINDERS);
        engine.getBookmarkResolvers().add(new ShapefileBookmarkResolver(engine));
        project = engine.buildProject(writeFile("project.ini", dir, "[project]").toUri(), p -> { }).get();
        GeometryFunctions functions = new GeometryFunctions(engine);
        project.getFunctionSet().addAll(functions.getPredicates());
        project.getFunctionSet().addAll(functions.getFunctions());
        sridSet = project.getSridSet();
        context = new DefaultBindingContext(project, problems::add);
    }

    @After
    public void tearDown() throws Exception {
        engine.close();
        remove(dir);
    }

    Geometry nztm(String wkt) throws Exception {
        // Parses WKT with the geometry factory for SRID 2193.
        return new WKTReader(sridSet.getGeometryFactory(sridSet.get(2193))).read(wkt);
    }

    /**
     * Each element of rows holds the values of one tuple, in the order of the type's members.
     */
    Relation writeAndRead(String name, Struct type, Object[]... rows) throws IOException {
        ShapefileWriter2 writer = new ShapefileWriter2(dir.resolve(name + ".shp").toFile(), type, sridSet, problems::add);
        for (Object[] row : rows) {
            writer.write(Tuple.ofValues(type, row));
        }
        writer.close();
        ResultOrProblems<Relation> read = engine.getBookmarkResolvers()
                .resolve(Bookmark.lookup(name + ".shp", context), context, Relation.class);
        return read.get();
    }

    List<List<Object>> rows(Relation relation) {
        // Closing the stream is left to try-with-resources.
        try (Stream<Tuple> tuples = relation.stream()) {
            return tuples.map(Tuple::getValues).collect(Collectors.toList());
        }
    }

    Object evaluate(String expression) {
        return project.newRealizationContext().realizeConstant(expression).get().evaluateConstant();
    }

    @Test
    public void nullGeometriesLeaveTheShapesThatFollowWhole() throws Exception {
        Geometry square = nztm(SQUARE);
        // east first in the file, as a multi polygon
        Geometry written = square.getFactory().createMultiPolygon(
                new org.locationtech.jts.geom.Polygon[] {(org.locationtech.jts.geom.Polygon) new AffineTransformation(
                        0, 1, 0, 1, 0, 0).transform(square)});
        // Runs once with the plain geometry type and once with a polygon referenced to 2193. The
        // file name takes the type's class name, so the two runs write different files.
        for (Type geometryType : List.of(Types.GEOMETRY, Referenced.of(new Geom(
                org.locationtech.jts.geom.Polygon.class), sridSet.get(2193)))) {
            String name = "nulls" + geometryType.getClass().getSimpleName();
            Relation relation = writeAndRead(name, Struct.of("geom", Nullable.of(geometryType), "name", Types.TEXT),
                    new Object[] {null, "first"}, new Object[] {square, "square"}, new Object[] {null, "last"});
            Type readType = relation.getType().getMembers().get(0).getType();
            // Polygons are read back as multi polygons.
            assertThat(Nullable.strip(readType).find(MultiGeom.class).get().internalType().getSimpleName(),
                    equalTo("MultiPolygon"));
            List<List<Object>> rows = rows(relation);
            assertThat(rows.get(0), contains(nullValue(), equalTo("first")));
            assertThat(((Geometry) rows.get(1).get(0)).equalsTopo(written), equalTo(true));
            assertThat(rows.get(2), contains(nullValue(), equalTo("last")));
            // the header gives the file's length, in 16 bit words
            ByteBuffer shp = ByteBuffer.wrap(Files.readAllBytes(dir.resolve(name + ".shp")));
            // ByteBuffer reads big-endian by default, which matches the length field.
            assertThat(shp.getInt(24) * 2L, equalTo(Files.size(dir.resolve(name + ".shp"))));
            // This header field is little-endian, so its bytes are reversed before it is compared.
            assertThat(Integer.reverseBytes(shp.getInt(32)), equalTo(5));
        }
    }

    @Test
    public void dbfColumnsKeepTheirTypesAndValues() throws Exception {
        // The lat-lon factory takes latitude as x.
        Point point = sridSet.getGeometryFactory(SRIDSet.EPSG4326_LATLON).createPoint(
                new org.locationtech.jts.geom.Coordinate(-41.2865, 174.7762));
        // A leap day, parsed in the default time zone.
        Date leapDay = new SimpleDateFormat("yyyyMMdd").parse("20240229");
        Struct type = Struct.of("geom", Types.POINT, "name", Types.TEXT, "count", Types.INTEGER, "ratio",
                Nullable.of(Types.FLOATING), "ok", Nullable.of(Types.BOOLEAN), "when", Nullable.of(Types.DATE))
                .add("population_total", Types.INTEGER).add("population_men", Types.INTEGER).add("other", Types.POINT);
        Relation relation = writeAndRead("columns", type,
                new Object[] {point, "kakapo", 42L, 2.5, true, leapDay, 1000L, 480L, point},
                new Object[] {point, "", -7L, Double.NaN, null, null, 0L, 0L, point});
        // The geometry is read back as the_geom in the lon-lat system, and the integer and dBase
        // columns become nullable, except name.
        assertThat(relation.getType(), equalTo(Struct.of("the_geom", Referenced.of(Types.POINT, SRIDSet.EPSG4326_LONLAT),
                "name", Types.TEXT, "count", Nullable.of(Types.INTEGER), "ratio", Nullable.of(Types.FLOATING),
                "ok", Nullable.of(Types.BOOLEAN), "when", Nullable.of(Types.DATE))
                .add("population", Nullable.of(Types.INTEGER)).add("populati_1", Nullable.of(Types.INTEGER))
                .add("other", Types.TEXT)));
        List<List<Object>> rows = rows(relation);
        // subList(1, 9) skips the geometry and covers the eight other values. The extra point
        // keeps its written order as text.
        assertThat(rows.get(0).subList(1, 9),
                contains("kakapo", 42L, 2.5, true, leapDay, 1000L, 480L, "POINT (-41.2865 174.7762)"));
        // NaN under ratio, and the nulls under ok and when, are all read back as null.
        assertThat(rows.get(1).subList(1, 6), contains(equalTo(""), equalTo(-7L), nullValue(), nullValue(),
                nullValue()));
        // longitude first in the file
        assertThat(((Point) rows.get(0).get(0)).getX(), equalTo(174.7762));
    }

    @Test
    public void geometriesAreReprojectedWithTheirAxesInOrder() throws Exception {
        // The lat-lon entry is registered as 4326, and the lon-lat entry gets a different SRID.
        assertThat(sridSet.get(SRIDSet.EPSG4326_LATLON), equalTo(4326));
        assertThat(sridSet.get(SRIDSet.EPSG4326_LONLAT), not(equalTo(4326)));
        Point wellington = sridSet.getGeometryFactory(SRIDSet.EPSG4326_LATLON)
                .createPoint(new org.locationtech.jts.geom.Coordinate(-41.2865, 174.7762));
        // NZTM gives the northing first; PROJ gives 1748735.5531 east, 5427916.4789 north
        Point nztm = (Point) sridSet.reproject(wellington, 2193);
        assertThat(nztm.getX(), closeTo(5427916.4789, 0.01));
        assertThat(nztm.getY(), closeTo(1748735.5531, 0.01));
        assertThat(sridSet.reproject(wellington, sridSet.get(SRIDSet.EPSG4326_LONLAT)).getCoordinate().x,
                equalTo(174.7762));

        // a shapefile takes the system of its first geometry and reprojects the others, once saying so
        Struct type = Struct.of("geom", Types.POINT);
        // The first row uses the lat-lon system, so the two NZTM rows are reprojected into it.
        Relation relation = writeAndRead("mixed", type, new Object[] {wellington}, new Object[] {nztm},
                new Object[] {nztm});
        // Two rows are reprojected but only one warning is given.
        assertThat(problems.size(), equalTo(1));
        assertThat(problems.get(0).getSeverity(), equalTo(Problem.Severity.WARNING));
        for (List<Object> row : rows(relation)) {
            // Every row is read back longitude first, as in the file.
            assertThat(((Point) row.get(0)).getX(), closeTo(174.7762, 1e-8));
            assertThat(((Point) row.get(0)).getY(), closeTo(-41.2865, 1e-8));
        }
    }

    @Test
    public void metricFunctionsGiveMetresInAnySystem() {
        String square = "geom_from_wkt('" + SQUARE + "', 'EPSG:2193')";
        // See the worked area and perimeter of SQUARE: 990,000 and 4,400.
        assertThat(evaluate("area(" + square + ")"), equalTo(990000.0));
        assertThat(evaluate("length(" + square + ")"), equalTo(4400.0));
        // The area is still in square metres after reprojection to degrees, within 500 of the
        // exact value.
        assertThat((Double) evaluate("area(reproject(" + square + ", 'EPSG:4326'))"), closeTo(990000, 500));
        // A 100 m buffer is a polygon approximating a circle of π × 100² ≈ 31,416 m², hence the
        // tolerance of 250.
        assertThat((Double) evaluate("area(buffer(create_point(-41.2865, 174.7762, 'EPSG:4326'), 100))"),
                closeTo(Math.PI * 100 * 100, 250));
        // where the default locale writes decimal commas too
        Locale locale = Locale.getDefault();
        // The previous default locale is restored in finally so that later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertThat((Double) evaluate("area(reproject(" + square + ", 'EPSG:4326'))"), closeTo(990000, 500));
        } finally {
            Locale.setDefault(locale);
        }
        // Reprojecting to EPSG:4326 gives the lat-lon system.
        assertThat(project.newRealizationContext().realizeConstant("reproject(" + square + ", 'EPSG:4326')").get()
                .getResultType(), equalTo(Referenced.of(Types.GEOMETRY, SRIDSet.EPSG4326_LATLON)));
        // The outer centroid (5427500, 1748500) weighted by 1,000,000, minus the hole's (5427250,
        // 1748250) weighted by 10,000, over 990,000, gives 5427500 + 250 × 10,000 / 990,000 ≈
        // 5427502.525 on each axis.
        assertThat(evaluate("centroid(" + square + ")").toString(), equalTo("POINT (5427502.525252526 1748502.5252525252)"));
    }

    @Test
    public void predicatesCompareGeometriesOfAnySystems() {
        String square = "geom_from_wkt('" + SQUARE + "', 'EPSG:2193')";
        // In NZTM this point falls at about (5427916, 1748735): inside the square and outside the
        // hole.
        String inside = "create_point(-41.2865, 174.7762, 'EPSG:4326')";
        // The point (5427250, 1748250) lies in the hole, so the square does not intersect it even
        // after the point is reprojected.
        String inHole = "reproject(geom_from_wkt('POINT (5427250 1748250)', 'EPSG:2193'), 'EPSG:4326')";
        assertThat(evaluate("intersects(" + square + ", " + inside + ")"), equalTo(true));
        assertThat(evaluate("contains(" + square + ", " + inside + ")"), equalTo(true));
        assertThat(evaluate("within(" + inside + ", " + square + ")"), equalTo(true));
        assertThat(evaluate("intersects(" + square + ", " + inHole + ")"), equalTo(false));
        // An unknown EPSG code is a problem at realization, and the problem names the code.
        assertThat(project.newRealizationContext().realizeConstant("create_point(1, 2, 'EPSG:99999')")
                .getAsSingleProblem().toString(), containsString("99999"));
    }
}
