package nz.org.telbero.config;

import java.util.List;
import java.util.Map;

import nz.org.telbero.problem.ProblemSink;

/**
 * Applies the settings of the settings file that the program starts with as the Java system properties of their
 * keys: {@code proxyHost} of section {@code [http]} sets {@code http.proxyHost}, the proxy of http locations.  A
 * property that is already set, as with {@code -D}, is kept, and so is a setting given more than once, such as
 * {@code load-plugin}, left out.
 */
public class BootstrapIniSettings {

    /**
     * @param sink where problems with the settings go; applying them has none at present
     */
    public BootstrapIniSettings(Map<String, List<String>> settings, ProblemSink sink) {
        settings.forEach((key, values) -> {
            if (values.size() == 1 && System.getProperty(key) == null) {
                System.setProperty(key, values.get(0));
            }
        });
    }
}
