package nz.org.telbero.engine.spi;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.IdentifiedCollection;
import nz.org.telbero.engine.plugin.PluginFeature;

/**
 * A plugin feature that adds a collection of its own kind of object to the engine.
 */
public interface EngineCollection extends PluginFeature {

    IdentifiedCollection<?> newInstance(Engine engine);
}
