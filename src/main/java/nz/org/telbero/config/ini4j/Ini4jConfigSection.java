package nz.org.telbero.config.ini4j;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Section naming for the project config.
 */
public class Ini4jConfigSection {

    /**
     * Typed import keys of a {@code [project]} section, each with the prefix that the sections of the imported files
     * get: {@code models = m.ini} makes {@code [x]} in m.ini the section {@code [model x]}.
     */
    public static final Map<String, String> TYPE_PREFIXES = new LinkedHashMap<>();

    static {
        TYPE_PREFIXES.put("bookmarks", "bookmark");
        TYPE_PREFIXES.put("models", "model");
        TYPE_PREFIXES.put("parameters", "parameter");
        TYPE_PREFIXES.put("types", "type");
        TYPE_PREFIXES.put("subpipelines", "subpipeline");
        TYPE_PREFIXES.put("functions", "function");
    }
}
