package nz.org.telbero.engine.plugin;

/**
 * A feature that is only available when a plugin provides it, through the {@link ExtensionPoints}.
 */
public interface PluginFeature {
}
