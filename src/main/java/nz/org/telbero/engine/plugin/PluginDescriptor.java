package nz.org.telbero.engine.plugin;

import java.nio.file.Path;

import lombok.Getter;

/**
 * What is needed to activate a plugin: its id, the class of its {@link Plugin} and the class loader for it.  Plugins
 * in a directory or jar are described by its {@code plugin.properties} ({@code id} and {@code class}).
 */
public class PluginDescriptor {

    @Getter private final String pluginId;
    @Getter private final String pluginClassName;
    @Getter private final ClassLoader classLoader;
    /**
     * Where the plugin was found, or null for one that is built in.
     */
    @Getter private final Path source;

    public PluginDescriptor(String pluginId, String pluginClassName, ClassLoader classLoader, Path source) {
        this.pluginId = pluginId;
        this.pluginClassName = pluginClassName;
        this.classLoader = classLoader;
        this.source = source;
    }

    /**
     * A built-in plugin.
     */
    public PluginDescriptor(String pluginId, Class<? extends Plugin> pluginClass) {
        this(pluginId, pluginClass.getName(), pluginClass.getClassLoader(), null);
    }

    @Override
    public String toString() {
        return source == null ? pluginId : String.format("%s (%s)", pluginId, source);
    }
}
