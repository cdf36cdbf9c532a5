/*
 * Finds every Placemark element in a KML file, at any depth and in any namespace, and reads one
 * feature from each one's direct children. A child's local name decides what it gives: name, one
 * geometry, or ExtendedData values. Geometry elements are written back to XML text and read by the
 * JTS KML reader with a WGS 84 longitude and latitude factory. The collected geometries and value
 * maps go to FeatureRelation.of, and any parse or IO failure becomes a failed result.
 */
package nz.org.telbero.engine.defaults.data;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.data.BaseBookmarkResolver;
import nz.org.telbero.engine.data.BookmarkParameters;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.kml.KMLReader;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads KML files (extension and format {@code kml}) as relations of their Placemarks (see {@link FeatureRelation}):
 * a Placemark's geometry, in WGS 84 longitude and latitude, its {@code name} and the values of its ExtendedData
 * ({@code Data} and {@code SimpleData}), as text.
 */
public class KmlResolver extends BaseBookmarkResolver<BookmarkParameters> {

    /**
     * These local names are taken as a Placemark's geometry. Children with other names, apart from
     * name and ExtendedData, are ignored.
     */
    private static final Set<String> GEOMETRIES = Set.of("Point", "LineString", "LinearRing", "Polygon", "MultiGeometry");

    public KmlResolver(Engine engine) {
        super(engine);
    }

    @Override
    protected Map<String, String> getExtensionsToFormats() {
        return Map.of("kml", "kml");
    }

    @Override
    protected ResultOrProblems<Relation> build(BookmarkParameters parameters) {
        Path path = getBookmarkedPath(parameters);
        SRIDSet sridSet = parameters.getProject().getSridSet();
        KMLReader geometryReader = new KMLReader(sridSet.getGeometryFactory(SRIDSet.EPSG4326_LONLAT));
        List<Geometry> geometries = new ArrayList<>();
        List<Map<String, Object>> values = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getLocalName, which returns null on elements
            // parsed without it. Without it no child would match.
            factory.setNamespaceAware(true);
            // The wildcard namespace finds Placemarks whether the file uses the KML namespace,
            // another namespace or none.
            NodeList placemarks = factory.newDocumentBuilder().parse(path.toFile()).getElementsByTagNameNS("*", "Placemark");
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Leaving out the XML declaration gives the KML reader just the geometry element's
            // markup.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (int i = 0; i < placemarks.getLength(); i++) {
                Geometry geometry = null;
                Map<String, Object> placemarkValues = new LinkedHashMap<>();
                // Putting name first, as null, gives every Placemark a name key ahead of its data.
                // A Placemark without a name then makes the member nullable, not absent.
                placemarkValues.put("name", null);
                // Only direct children are scanned. If a Placemark has several geometry children,
                // the last one read wins.
                for (Node child = placemarks.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
                    if ("name".equals(child.getLocalName())) {
                        placemarkValues.put("name", child.getTextContent());
                    } else if (child.getLocalName() != null && GEOMETRIES.contains(child.getLocalName())) {
                        StringWriter xml = new StringWriter();
                        transformer.transform(new DOMSource(child), new StreamResult(xml));
                        geometry = geometryReader.read(xml.toString());
                    } else if ("ExtendedData".equals(child.getLocalName())) {
                        // All descendant elements of ExtendedData are scanned, including those
                        // nested in SchemaData. Data and SimpleData are picked out by local name.
                        NodeList data = ((Element) child).getElementsByTagNameNS("*", "*");
                        for (int j = 0; j < data.getLength(); j++) {
                            Element datum = (Element) data.item(j);
                            if ("Data".equals(datum.getLocalName())) {
                                NodeList value = datum.getElementsByTagNameNS("*", "value");
                                // A Data element takes its first value descendant's text, or null
                                // when it has none. A later Data with the same name replaces an
                                // earlier one.
                                placemarkValues.put(datum.getAttribute("name"),
                                        value.getLength() == 0 ? null : value.item(0).getTextContent());
                            } else if ("SimpleData".equals(datum.getLocalName())) {
                                placemarkValues.put(datum.getAttribute("name"), datum.getTextContent());
                            }
                        }
                    }
                }
                // A Placemark with no geometry child adds null, so the geometry member becomes
                // nullable.
                geometries.add(geometry);
                values.add(placemarkValues);
            }
        } catch (IOException | SAXException | ParserConfigurationException | TransformerException | ParseException e) {
            return ResultOrProblems.failed(Problems.foundWith(path, Problems.caught(e)));
        }
        // Geometries are always labelled WGS 84 longitude and latitude, matching the factory the
        // reader was built with.
        return FeatureRelation.of(path.toString(), SRIDSet.EPSG4326_LONLAT, geometries, values);
    }
}
