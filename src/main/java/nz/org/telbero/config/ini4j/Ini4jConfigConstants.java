package nz.org.telbero.config.ini4j;

import java.util.Map;

/**
 * Names that the project config loaders share.
 */
public interface Ini4jConfigConstants {

    /**
     * The section prefix for an auto-imported file, from the start of its name: {@code models_hazard.ini} holds
     * {@code [model ...]} sections.  Null when the file is not one that auto-import reads (a README.ini, say).
     */
    default String getWellKnownTypePrefix(String fileName) {
        String lower = fileName.toLowerCase();
        for (Map.Entry<String, String> entry : Ini4jConfigSection.TYPE_PREFIXES.entrySet()) {
            if (lower.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
