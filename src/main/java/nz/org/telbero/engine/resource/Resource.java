package nz.org.telbero.engine.resource;

import java.net.URI;
import java.nio.file.Path;

import lombok.Value;

/**
 * Content at a location: a file, a web resource, an object in a store.
 */
public interface Resource {

    URI getLocation();

    String getContentAsString();

    /**
     * Same as {@link #getLocation()}.
     */
    default URI getSource() {
        return getLocation();
    }

    /**
     * Same as {@link #getContentAsString()}.
     */
    default String getResourceString() {
        return getContentAsString();
    }

    /**
     * A file on this machine that holds the content, for readers that open files.
     *
     * @throws UnsupportedOperationException when the content is in no file
     */
    default Path getLocalPath() {
        throw new UnsupportedOperationException("No file holds the content of " + getLocation());
    }

    /**
     * Stands for where something came from when it has no content of its own, such as objects that are built in.
     */
    @Value
    class PseudoResource implements Resource {
        URI location;

        @Override
        public String getContentAsString() {
            throw new UnsupportedOperationException("No content at " + location);
        }
    }
}
