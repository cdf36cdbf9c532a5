package nz.org.telbero.engine.resource;

import java.net.URI;

import lombok.Value;

/**
 * Content held as text, such as a pipeline written into a project's config, with the location it stands at.
 */
@Value
public class StringResource implements Resource {

    URI location;
    String contentAsString;

    /**
     * Text that the engine makes itself, named for where it comes from.
     */
    public static StringResource internal(String name, String text) {
        return new StringResource(URI.create("internal:" + name), text);
    }
}
