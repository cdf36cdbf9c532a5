package nz.org.telbero.engine.resource;

import java.net.URI;

import lombok.Value;

/**
 * A resource to create: its name in the parent container, its media type, and whether it may replace one that is
 * there already.
 */
@Value
public class CreateRequest {
    URI parent;
    String name;
    String mediaType;
    boolean replace;
}
