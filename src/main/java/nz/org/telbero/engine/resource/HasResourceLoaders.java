package nz.org.telbero.engine.resource;

import java.util.List;

import nz.org.telbero.engine.Engine;

/**
 * A plugin feature that adds resource loaders to the engine.
 */
public interface HasResourceLoaders {

    List<ResourceLoader> getResourceLoaders(Engine engine);
}
