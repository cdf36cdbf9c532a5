package nz.org.telbero.engine.core;

import nz.org.telbero.engine.plugin.Plugin;
import nz.org.telbero.engine.plugin.PluginDescriptor;

/**
 * The engine itself as a plugin, registered before every other one so that its message bundles are known.
 */
public class EnginePlugin extends Plugin {

    public static final PluginDescriptor DESCRIPTOR = new PluginDescriptor("engine", EnginePlugin.class);

    public EnginePlugin(PluginDescriptor descriptor) {
        super(descriptor);
    }
}
