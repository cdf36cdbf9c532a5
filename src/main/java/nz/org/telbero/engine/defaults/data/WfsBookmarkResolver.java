/*
 * Turns a WFS location into a relation of one feature type. build parses the location's query to
 * find the type name and keep the other parameters. It then asks the service for its capabilities,
 * to check that the type is offered, and asks for the type's features as JSON, handing the
 * downloaded file to the superclass's GeoJSON reading. Both requests go through load, which
 * rebuilds the URL from the location without its query and fetches it through the engine's
 * resource factory. The query map is shared by the two requests, so the capabilities request's
 * values are overwritten in place before the feature request.
 */
package nz.org.telbero.engine.defaults.data;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.data.BookmarkParameters;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a feature type of a WFS service (format {@code wfs}) as a relation of its features: the location is the
 * service's URL with the type's name as its {@code typeName} parameter, such as
 * {@code http://example.org/wfs?typeName=towns}.  The service's capabilities are read first, to find the type, then
 * its features are got as GeoJSON (WFS 1.0.0), in the reference system that the service gives them.
 */
public class WfsBookmarkResolver extends GeoJSONResolver {

    public WfsBookmarkResolver(Engine engine) {
        super(engine);
    }

    @Override
    protected Map<String, String> getExtensionsToFormats() {
        return Map.of("wfs", "wfs");
    }

    @Override
    protected ResultOrProblems<Relation> build(BookmarkParameters parameters) {
        URI location = parameters.getLocation();
        Map<String, String> query = new LinkedHashMap<>();
        String typeName = null;
        // A location without a query gives no parameters, so typeName stays null and the call
        // fails below. Each parameter is split at its first = only, so a value may itself hold =.
        for (String parameter : location.getRawQuery() == null ? new String[0] : location.getRawQuery().split("&")) {
            String[] keyAndValue = parameter.split("=", 2);
            // Keys are matched without regard to case, e.g. TYPENAME=towns and typeNames=towns
            // both set the type name; kept parameters keep their own case and raw encoding.
            String key = keyAndValue[0].toLowerCase();
            if (key.equals("typename") || key.equals("typenames")) {
                // A key without = gives an empty type name. When the parameter is repeated, the
                // last one wins.
                typeName = keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8) : "";
            } else if (!List.of("service", "version", "request", "outputformat").contains(key)) {
                // Any parameter other than service, version, request and outputformat is passed on
                // to both requests still encoded, since build sets those four itself.
                query.put(keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : "");
            }
        }
        if (typeName == null) {
            return ResultOrProblems.failed(GeneralProblems.get().required("typeName"));
        }
        try {
            query.put("service", "WFS");
            query.put("version", "1.0.0");
            query.put("request", "GetCapabilities");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Namespace-aware matching with the * namespace finds FeatureType elements whatever
            // namespace or prefix the capabilities document uses.
            NodeList types = factory.newDocumentBuilder().parse(load(location, query).toFile())
                    .getElementsByTagNameNS("*", "FeatureType");
            List<String> typeNames = new ArrayList<>();
            for (int i = 0; i < types.getLength(); i++) {
                // The first Name element within each feature type is taken as its name, trimmed of
                // surrounding whitespace.
                typeNames.add(((Element) types.item(i)).getElementsByTagNameNS("*", "Name").item(0).getTextContent().trim());
            }
            if (!typeNames.contains(typeName)) {
                return ResultOrProblems.failed(PROBLEMS.noSuchFeatureType(typeName, location, typeNames));
            }
            // The same map, already holding service and version, is reused; putting request again
            // replaces its value and keeps its place.
            query.put("request", "GetFeature");
            // The decoded type name is encoded again because load joins the values into the URL as
            // they are.
            query.put("typeName", URLEncoder.encode(typeName, StandardCharsets.UTF_8));
            query.put("outputFormat", "application/json");
            return read(load(location, query), parameters.getProject().getSridSet());
        } catch (IOException | SAXException | ParserConfigurationException | URISyntaxException e) {
            return ResultOrProblems.failed(Problems.foundWith(location, Problems.caught(e)));
        }
    }

    /**
     * A local copy of what the service answers to the request of the query's parameters.
     */
    private Path load(URI location, Map<String, String> query) throws URISyntaxException {
        URI request = new URI(location.getScheme() + ":" + location.getRawSchemeSpecificPart().replaceFirst("\\?.*", "")
                + "?" + query.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&")));
        return engine.getResourceFactory().load(request).getLocalPath();
    }
}
