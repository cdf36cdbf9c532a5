/*
 * Parses a GeoJSON file into a generic map and list tree, keeping object members in file order,
 * and checks that it is a FeatureCollection. It then collects one geometry and one property map
 * per feature and hands them to FeatureRelation.of. The reference system is WGS 84 longitude and
 * latitude unless the collection names one. A named system is forced to x and y axis order, and in
 * every case it is passed through the project's SRID set. Parse errors, unreadable files and
 * features of the wrong shape become failed results, not exceptions.
 */
package nz.org.telbero.engine.defaults.data;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.data.BaseBookmarkResolver;
import nz.org.telbero.engine.data.BookmarkParameters;
import nz.org.telbero.engine.output.AxisSwapper;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

import org.geotools.referencing.CRS;
import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.geojson.GeoJsonReader;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

/**
 * Reads GeoJSON files (extension and format {@code geojson}) of a FeatureCollection as relations of their features
 * (see {@link FeatureRelation}): a feature's geometry, then its properties, objects and arrays as JSON text.
 * Coordinates are longitude and latitude in WGS 84, or x and y in the system that the collection's {@code crs}
 * names.
 */
public class GeoJSONResolver extends BaseBookmarkResolver<BookmarkParameters> {

    /**
     * Problems specific to this resolver, created through Problems.get from the interface.
     */
    interface LocalProblems extends ProblemFactory {

        Problem notJson(Object location, String detail);

        Problem notFeatureCollection(Object location);

        Problem noSuchFeatureType(String typeName, Object service, List<String> typeNames);
    }

    static final LocalProblems PROBLEMS = Problems.get(LocalProblems.class);

    /**
     * Parses JSON objects with their members in order.
     */
    private static final ContainerFactory ORDERED = new ContainerFactory() {
        // The ordered maps keep property keys in file order, which FeatureRelation uses for member
        // order.
        @Override
        public Map<?, ?> createObjectContainer() {
            return new LinkedHashMap<>();
        }

        @Override
        public List<?> creatArrayContainer() {
            return new ArrayList<>();
        }
    };

    public GeoJSONResolver(Engine engine) {
        super(engine);
    }

    @Override
    protected Map<String, String> getExtensionsToFormats() {
        return Map.of("geojson", "geojson");
    }

    @Override
    protected ResultOrProblems<Relation> build(BookmarkParameters parameters) {
        return read(getBookmarkedPath(parameters), parameters.getProject().getSridSet());
    }

    /**
     * The features of the GeoJSON FeatureCollection in the file.
     */
    protected ResultOrProblems<Relation> read(Path path, SRIDSet sridSet) {
        Object json;
        // The try-with-resources closes the reader before the tree is inspected, whatever the
        // parse outcome.
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            json = new JSONParser().parse(reader, ORDERED);
        } catch (ParseException e) {
            // Malformed JSON is reported with the parser's message as detail. Other read failures
            // are wrapped as caught problems.
            return ResultOrProblems.failed(PROBLEMS.notJson(path, e.toString()));
        } catch (IOException e) {
            return ResultOrProblems.failed(Problems.caught(e));
        }
        // Requires a top-level object with type FeatureCollection and a features array. A lone
        // Feature or a bare geometry fails here.
        if (!(json instanceof Map) || !"FeatureCollection".equals(((Map<?, ?>) json).get("type"))
                || !(((Map<?, ?>) json).get("features") instanceof List)) {
            return ResultOrProblems.failed(PROBLEMS.notFeatureCollection(path));
        }
        Map<?, ?> collection = (Map<?, ?>) json;
        List<Geometry> geometries = new ArrayList<>();
        List<Map<String, Object>> values = new ArrayList<>();
        try {
            CoordinateReferenceSystem crs = SRIDSet.EPSG4326_LONLAT;
            // Only a crs object with a properties object is used. Without one, the default
            // longitude and latitude system stays.
            if (collection.get("crs") instanceof Map && ((Map<?, ?>) collection.get("crs")).get("properties") instanceof Map) {
                crs = CRS.decode(((Map<?, ?>) ((Map<?, ?>) collection.get("crs")).get("properties")).get("name").toString());
                // Axis order is forced to x then y, so coordinates are read as written. A system
                // defined latitude first is swapped if the swapper returns one. Problems from the
                // swap are discarded, and the decoded system is kept when there is nothing to
                // swap.
                crs = AxisSwapper.getForceXY(crs, path.toUri(), ProblemSink.DEVNULL).map(AxisSwapper::getNewCrs).orElse(crs);
            }
            // Going from system to SRID and back gives the SRID set's own instance of the system,
            // which matches the geometry factory below.
            crs = sridSet.get(sridSet.get(crs));
            GeoJsonReader geometryReader = new GeoJsonReader(sridSet.getGeometryFactory(crs));
            for (Object feature : (List<?>) collection.get("features")) {
                Object geometry = ((Map<?, ?>) feature).get("geometry");
                // Each geometry is written back to JSON text for the GeoJSON reader. A null
                // geometry stays null, so FeatureRelation can make the geometry member nullable.
                geometries.add(geometry == null ? null : geometryReader.read(JSONValue.toJSONString(geometry)));
                Map<String, Object> featureValues = new LinkedHashMap<>();
                Object properties = ((Map<?, ?>) feature).get("properties");
                // A feature with no properties object gets an empty map, and FeatureRelation then
                // treats each of its members as null.
                if (properties instanceof Map) {
                    ((Map<?, ?>) properties).forEach((key, value) -> featureValues.put(key.toString(),
                            value instanceof Map || value instanceof List ? JSONValue.toJSONString(value) : value));
                }
                values.add(featureValues);
            }
            return FeatureRelation.of(path.toString(), crs, geometries, values);
        } catch (org.locationtech.jts.io.ParseException | FactoryException | ClassCastException e) {
            // A ClassCastException comes, for instance, from a feature that isn't an object. It is
            // reported against the file along with the JTS parse and reference-system failures.
            return ResultOrProblems.failed(Problems.foundWith(path, Problems.caught(e)));
        }
    }
}
