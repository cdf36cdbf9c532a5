package nz.org.telbero.engine.output;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.TelberoIOException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.output.StructFlattener.StructMapping;
import nz.org.telbero.engine.resource.CreateHandle;
import nz.org.telbero.engine.types.Struct;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTWriter;

/**
 * Writes tuples as the features of a text file: the first geometry member, in WGS 84 longitude and latitude, and the
 * other members (those of nested structs by their paths, such as {@code a.b}) as named values, geometries as WKT.
 */
public abstract class FeatureWriter extends TelberoWriter {

  protected final Writer writer;
  private final CreateHandle handle;
  private final SRIDSet sridSet;
  private final int lonLatSrid;
  private final List<StructMapping> mappings;
  private final StructMapping geometryMapping;
  private final WKTWriter wktWriter = new WKTWriter();
  private final String footer;
  private boolean first = true;
  private URI storedAt;

  protected FeatureWriter(Struct type, SRIDSet sridSet, CreateHandle handle, String header, String footer) {
    this.handle = handle;
    this.sridSet = sridSet;
    this.lonLatSrid = sridSet.get(SRIDSet.EPSG4326_LONLAT);
    this.mappings = StructFlattener.flatten(type);
    this.geometryMapping = StructFlattener.firstGeometry(mappings);
    this.footer = footer;
    this.writer = new OutputStreamWriter(handle.getOutputStream(), StandardCharsets.UTF_8);
    try {
      writer.write(header);
    } catch (IOException e) {
      throw new TelberoIOException("Could not write " + handle, e);
    }
  }

  /**
   * Writes a feature: its geometry (or null) and its values (null where the tuple has none), after the features
   * before it.
   */
  protected abstract void writeFeature(Geometry geometry, Map<String, Object> values, boolean firstFeature)
      throws IOException;

  @Override
  public void write(Tuple tuple) {
    Geometry geometry = geometryMapping == null ? null : (Geometry) geometryMapping.getValue(tuple);
    Map<String, Object> values = new LinkedHashMap<>();
    for (StructMapping mapping : mappings) {
      Object value = mapping.getValue(tuple);
      if (mapping != geometryMapping) {
        values.put(mapping.getKey(), value instanceof Geometry ? wktWriter.write((Geometry) value) : value);
      }
    }
    try {
      writeFeature(geometry == null ? null : sridSet.reproject(geometry, lonLatSrid), values, first);
      first = false;
    } catch (IOException e) {
      throw new TelberoIOException("Could not write " + handle, e);
    }
  }

  @Override
  public void close() throws IOException {
    writer.write(footer);
    writer.close();
    storedAt = handle.store();
  }

  @Override
  public URI getStoredAt() {
    return storedAt;
  }
}
