// Stand-in for a WFS (OGC Web Feature Service) server, for trying and testing WFS bookmarks where no WFS service can be
// had.  It serves the features of one file, read at its start: a GeoJSON FeatureCollection is one feature type, named
// by the file's name without its extension, in the system that its crs names (EPSG:4326 without one); a GML feature
// collection has a type for each name of the features in its featureMembers, in the system of their geometries'
// srsName.  It answers what the WFS bookmark asks, in WFS 1.0.0: GetCapabilities, which lists the types with their
// SRS, and GetFeature of a typeName as GeoJSON (outputFormat application/json), with the type's SRS as its crs.  Any
// other request, and an unknown type, get a ServiceExceptionReport.  The properties of GML features are text.
//
// Start, from the project's folder after mvn package (it uses the program's JTS and json-simple jars):
//   java -cp 'target/telbero/lib/*' stubs/wfs/WfsStandIn.java <file.geojson|file.gml> [port]   (port 8082 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.geojson.GeoJsonWriter;
import org.locationtech.jts.io.gml2.GMLReader;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WfsStandIn {

    static final String GML = "http://www.opengis.net/gml";

    /** The features of each type, as GeoJSON. */
    static final Map<String, List<String>> FEATURES = new LinkedHashMap<>();
    /** The SRS of each type. */
    static final Map<String, String> SRS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8082;
        String name = file.getFileName().toString();
        if (name.endsWith(".gml") || name.endsWith(".xml")) {
            readGml(file);
        } else {
            readGeoJson(file, name.replaceFirst("\\.[^.]*$", ""));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] keyAndValue = parameter.split("=", 2);
                query.put(keyAndValue[0].toLowerCase(),
                        URLDecoder.decode(keyAndValue.length > 1 ? keyAndValue[1] : "", StandardCharsets.UTF_8));
            }
            String request = query.getOrDefault("request", "");
            String typeName = query.getOrDefault("typename", "");
            if (request.equalsIgnoreCase("GetCapabilities")) {
                StringBuilder types = new StringBuilder();
                FEATURES.keySet().forEach(type -> types.append("<FeatureType><Name>").append(escape(type))
                        .append("</Name><SRS>").append(escape(SRS.get(type))).append("</SRS></FeatureType>"));
                answer(exchange, 200, "application/xml", "<WFS_Capabilities version=\"1.0.0\" xmlns=\"http://www.opengis.net/wfs\">"
                        + "<Service><Name>WFS</Name></Service><FeatureTypeList>" + types + "</FeatureTypeList></WFS_Capabilities>");
            } else if (request.equalsIgnoreCase("GetFeature") && FEATURES.containsKey(typeName)
                    && "application/json".equals(query.get("outputformat"))) {
                answer(exchange, 200, "application/json", "{\"type\":\"FeatureCollection\",\"crs\":{\"type\":\"name\","
                        + "\"properties\":{\"name\":" + JSONValue.toJSONString(SRS.get(typeName)) + "}},\"features\":[\n"
                        + String.join(",\n", FEATURES.get(typeName)) + "]}");
            } else {
                answer(exchange, 400, "application/xml", "<ServiceExceptionReport version=\"1.2.0\"><ServiceException>"
                        + escape("No answer to " + request + " of '" + typeName + "' as " + query.get("outputformat")
                        + "; the types are " + FEATURES.keySet()) + "</ServiceException></ServiceExceptionReport>");
            }
        });
        server.start();
        System.out.println("WFS stand-in serving " + FEATURES.keySet() + " at http://127.0.0.1:" + port + "/wfs");
    }

    static void readGeoJson(Path file, String typeName) throws Exception {
        Map<?, ?> collection = (Map<?, ?>) new JSONParser().parse(Files.readString(file), new ContainerFactory() {
            public Map<?, ?> createObjectContainer() {
                return new LinkedHashMap<>();
            }

            public List<?> creatArrayContainer() {
                return new ArrayList<>();
            }
        });
        List<String> features = new ArrayList<>();
        for (Object feature : (List<?>) collection.get("features")) {
            features.add(JSONValue.toJSONString(feature));
        }
        FEATURES.put(typeName, features);
        Object crs = collection.get("crs");
        SRS.put(typeName, crs == null ? "EPSG:4326" : ((Map<?, ?>) ((Map<?, ?>) crs).get("properties")).get("name").toString());
    }

    static void readGml(Path file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        NodeList members = factory.newDocumentBuilder().parse(file.toFile()).getElementsByTagNameNS(GML, "featureMember");
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        GeoJsonWriter geoJson = new GeoJsonWriter();
        geoJson.setEncodeCRS(false);
        for (int i = 0; i < members.getLength(); i++) {
            for (Node feature = members.item(i).getFirstChild(); feature != null; feature = feature.getNextSibling()) {
                if (!(feature instanceof Element)) {
                    continue;
                }
                String typeName = feature.getLocalName();
                String geometry = "null";
                Map<String, Object> properties = new LinkedHashMap<>();
                for (Node member = feature.getFirstChild(); member != null; member = member.getNextSibling()) {
                    if (!(member instanceof Element) || GML.equals(member.getNamespaceURI())) {
                        continue;
                    }
                    Element gml = null;
                    for (Node child = member.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child instanceof Element && GML.equals(child.getNamespaceURI())) {
                            gml = (Element) child;
                        }
                    }
                    if (gml == null) {
                        properties.put(member.getLocalName(), member.getTextContent().trim());
                    } else {
                        StringWriter xml = new StringWriter();
                        transformer.transform(new DOMSource(gml), new StreamResult(xml));
                        geometry = geoJson.write(new GMLReader().read(xml.toString(), new GeometryFactory()));
                        if (!gml.getAttribute("srsName").isEmpty()) {
                            SRS.put(typeName, gml.getAttribute("srsName"));
                        }
                    }
                }
                FEATURES.computeIfAbsent(typeName, type -> new ArrayList<>()).add("{\"type\":\"Feature\",\"geometry\":"
                        + geometry + ",\"properties\":" + JSONValue.toJSONString(properties) + "}");
                SRS.putIfAbsent(typeName, "EPSG:4326");
            }
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
