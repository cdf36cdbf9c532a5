/*
 * Gives FeatureWriter the XML declaration, kml root and Document as opening text and their closing
 * tags as closing text, and writes each feature as one Placemark between them.
 */
package nz.org.telbero.engine.output;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.util.Map;

import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.resource.CreateHandle;
import nz.org.telbero.engine.types.Struct;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.kml.KMLWriter;

/**
 * Writes tuples as a KML Document, a Placemark each, with an ExtendedData {@code Data} for each value that is not
 * null.
 */
public class KmlWriter extends FeatureWriter {

  /**
   * Names go into a double-quoted attribute and values into element text, so each gets the escaper
   * for where it is placed.
   */
  private static final Escaper ATTRIBUTE = XmlEscapers.xmlAttributeEscaper();
  private static final Escaper CONTENT = XmlEscapers.xmlContentEscaper();

  private final KMLWriter geometryWriter = new KMLWriter();

  public KmlWriter(Struct type, SRIDSet sridSet, CreateHandle handle) {
    super(type, sridSet, handle,
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n",
        "</Document>\n</kml>\n");
  }

  @Override
  protected void writeFeature(Geometry geometry, Map<String, Object> values, boolean firstFeature)
      throws IOException {
    writer.write("<Placemark>\n<ExtendedData>\n");
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      // Null values are left out rather than written as empty Data.
      if (entry.getValue() != null) {
        writer.write("<Data name=\"" + ATTRIBUTE.escape(entry.getKey()) + "\"><value>"
            + CONTENT.escape(entry.getValue().toString()) + "</value></Data>\n");
      }
    }
    writer.write("</ExtendedData>\n");
    // The geometry's KML follows ExtendedData; a Placemark without a geometry is still written.
    if (geometry != null) {
      writer.write(geometryWriter.write(geometry));
    }
    writer.write("</Placemark>\n");
  }
}
