package nz.org.telbero.engine.resource;

import java.net.URI;

/**
 * Loads resources by location.
 */
public interface ResourceFactory {

    /**
     * @throws nz.org.telbero.engine.TelberoException when the location can not be loaded
     */
    Resource load(URI location);
}
