/*
 * Gives FeatureWriter the FeatureCollection's opening and closing text and writes each feature
 * between them as one JSON object.
 */
package nz.org.telbero.engine.output;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.resource.CreateHandle;
import nz.org.telbero.engine.types.Struct;

import org.json.simple.JSONValue;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.geojson.GeoJsonWriter;

/**
 * Writes tuples as a GeoJSON FeatureCollection, a Feature each, whose properties are numbers, booleans, text or null.
 */
public class GeoJSONWriter extends FeatureWriter {

  private final GeoJsonWriter geometryWriter = new GeoJsonWriter();

  public GeoJSONWriter(Struct type, SRIDSet sridSet, CreateHandle handle) {
    super(type, sridSet, handle, "{\"type\":\"FeatureCollection\",\"features\":[", "\n]}\n");
    // Leaves the crs member out of each geometry's JSON.
    geometryWriter.setEncodeCRS(false);
  }

  @Override
  protected void writeFeature(Geometry geometry, Map<String, Object> values, boolean firstFeature)
      throws IOException {
    Map<String, Object> properties = new LinkedHashMap<>();
    // Any other value, such as a date, is written as its toString text; the LinkedHashMap keeps
    // the members in the order given.
    values.forEach((key, value) -> properties.put(key,
        value == null || value instanceof Number || value instanceof Boolean ? value : value.toString()));
    // Puts the comma before every feature but the first, so the list never ends in a comma before
    // the closing text.
    writer.write(firstFeature ? "\n" : ",\n");
    writer.write("{\"type\":\"Feature\",\"geometry\":" + (geometry == null ? "null" : geometryWriter.write(geometry))
        + ",\"properties\":" + JSONValue.toJSONString(properties) + "}");
  }
}
