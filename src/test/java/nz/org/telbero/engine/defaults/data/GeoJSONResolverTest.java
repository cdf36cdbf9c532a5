/*
 * Tests how the GeoJSON resolver types the features of a file it reads. Each test writes JSON to a
 * temporary file, swapping single quotes for double quotes, and reads it with a fresh SRID set.
 * The tests check that property values decide member types, that missing or null values make
 * members nullable, and that a named EPSG:4326 system is read longitude first, with mixed shapes
 * typed as any geometry.
 */
package nz.org.telbero.engine.defaults.data;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.Test;

import nz.org.telbero.engine.DefaultEngine;
import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.relation.Relation;

/**
 * The rules of reading GeoJSON features: member types, nulls and the axis order of a named reference system.
 */
public class GeoJSONResolverTest {

    GeoJSONResolver resolver = new GeoJSONResolver(new DefaultEngine());

    Relation read(String json) throws Exception {
        Path file = Files.createTempFile("features", ".geojson");
        Files.writeString(file, json.replace('\'', '"'));
        return resolver.read(file, new SRIDSet()).get();
    }

    @Test
    public void membersAreTypedByTheirValuesAndNullableWhereAFeatureLacksThem() throws Exception {
        Relation relation = read("{'type': 'FeatureCollection', 'features': ["
                + "{'type': 'Feature', 'geometry': {'type': 'Point', 'coordinates': [1, 2]}, 'properties': {'n': 1, 'x': 1,"
                + " 'ok': true, 'mixed': 'a', 'list': [1, 'b']}},"
                + "{'type': 'Feature', 'geometry': null, 'properties': {'n': 2, 'x': 2.5, 'ok': false, 'mixed': 3,"
                + " 'list': {'k': null}, 'late': null}}]}");
        // The regex strips the reference system from the point type so that only the shapes and
        // member types are compared.
        assertThat(relation.getType().toString().replaceAll("referenced\\(point, '[^']*'\\)", "point"), equalTo(
                "struct(geometry: nullable(point), n: integer, x: floating, ok: boolean, mixed: text, list: text, "
                + "late: nullable(text))"));
        assertThat(relation.stream().map(tuple -> tuple.getValues().toString()).collect(Collectors.toList()), contains(
                "[POINT (1 2), 1, 1.0, true, a, [1,\"b\"], null]", "[null, 2, 2.5, false, 3, {\"k\":null}, null]"));
    }

    @Test
    public void geometriesAreXAndYInTheirSystemAndOfOneKindOrAny() throws Exception {
        Relation relation = read("{'type': 'FeatureCollection', 'crs': {'type': 'name', 'properties': {'name': "
                + "'urn:ogc:def:crs:EPSG::4326'}}, 'features': ["
                + "{'type': 'Feature', 'geometry': {'type': 'Point', 'coordinates': [174.5, -41]}},"
                + "{'type': 'Feature', 'geometry': {'type': 'LineString', 'coordinates': [[174, -41], [175, -42]]}}]}");
        // A Point beside a LineString gives the general geometry type, and the named EPSG:4326
        // system becomes CRS:84.
        assertThat(relation.getType().toString(), equalTo("struct(geometry: referenced(geometry, 'CRS:84'))"));
    }
}
