package nz.org.telbero.engine.plugin;

import lombok.Getter;

/**
 * A plugin failed to load or start.
 */
public class PluginRuntimeException extends RuntimeException {

    /**
     * The plugin that failed, or null when it is not known.
     */
    @Getter private final PluginDescriptor plugin;

    public PluginRuntimeException(PluginDescriptor plugin, String message, Throwable cause) {
        super(message, cause);
        this.plugin = plugin;
    }

    public PluginRuntimeException(String message) {
        this(null, message, null);
    }
}
