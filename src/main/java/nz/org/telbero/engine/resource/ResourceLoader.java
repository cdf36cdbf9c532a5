package nz.org.telbero.engine.resource;

import java.net.URI;

/**
 * Loads the resources of the locations it can handle, such as those of one URI scheme.
 */
public interface ResourceLoader {

    boolean canLoad(URI location);

    Resource load(URI location);
}
