package nz.org.telbero.config;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A project's configuration: named sections of keys with values, loaded from its files.
 */
public interface Config {

    Config EMPTY = empty(Paths.get("").toUri());

    /**
     * A config with no sections.
     */
    static Config empty(URI rootLocation) {
        return new Config() {
            @Override
            public URI getRootLocation() {
                return rootLocation;
            }

            @Override
            public List<ConfigSection> getAll() {
                return Collections.emptyList();
            }

            @Override
            public Optional<ConfigSection> getSection(String name) {
                return Optional.empty();
            }
        };
    }

    /**
     * Where the project was loaded from: relative locations in the config resolve against it.
     */
    URI getRootLocation();

    List<ConfigSection> getAll();

    Optional<ConfigSection> getSection(String name);
}
