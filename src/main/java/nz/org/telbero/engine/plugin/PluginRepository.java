/*
 * Gathers plugin descriptors, either registered built in or read from plugin directories and jars,
 * and turns them into plugin objects in registration order. addPath and scanDirectory read each
 * plugin's properties and give it its own URL class loader under the shared parent. activateAll
 * loads each class, builds it through its descriptor constructor and hands it to a consumer, and a
 * failure stops activation at that plugin. collectFeatures copies the features of the activated
 * plugins into the extension points, so it must run after activateAll.
 */
package nz.org.telbero.engine.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * The plugins to activate, in the order they were registered: built-in ones, and those found in plugin directories
 * or jars.  A plugin directory holds a {@code plugin.properties} ({@code id}, {@code class}) and any jars the plugin
 * needs; a plugin jar holds the properties itself.
 */
public class PluginRepository {

    public static final String DESCRIPTOR_FILE = "plugin.properties";

    private final List<PluginDescriptor> registered = new ArrayList<>();
    /**
     * Filled by activateAll only after the consumer accepts a plugin; collectFeatures and
     * getActivated read it.
     */
    private final List<Plugin> activated = new ArrayList<>();
    /**
     * Parent of every class loader that addPath builds, so plugin classes can resolve what this
     * loader can load.
     */
    private final ClassLoader parent;

    public PluginRepository(ClassLoader parent) {
        this.parent = parent;
    }

    public void register(PluginDescriptor descriptor) {
        registered.add(descriptor);
    }

    /**
     * Registers the plugin in the given directory or jar.
     */
    public void addPath(File path) {
        Properties properties = new Properties();
        List<URL> urls = new ArrayList<>();
        try {
            // A directory's class path is the directory itself, then its jars in sorted name
            // order, so lookup order is the same on every run.
            if (path.isDirectory()) {
                File descriptorFile = new File(path, DESCRIPTOR_FILE);
                if (!descriptorFile.isFile()) {
                    throw new PluginRuntimeException(String.format("Plugin '%s' has no %s", path, DESCRIPTOR_FILE));
                }
                try (InputStream in = Files.newInputStream(descriptorFile.toPath())) {
                    properties.load(in);
                }
                urls.add(path.toURI().toURL());
                try (Stream<Path> jars = Files.list(path.toPath())) {
                    // Only direct children ending in .jar are added; subdirectories are not
                    // searched.
                    for (Path jar : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar")).sorted()::iterator) {
                        urls.add(jar.toUri().toURL());
                    }
                }
            } else {
                // Anything that is not a directory is opened as a jar, so a plain non-jar file
                // fails here with an IOException, reported below.
                try (JarFile jar = new JarFile(path)) {
                    if (jar.getEntry(DESCRIPTOR_FILE) == null) {
                        throw new PluginRuntimeException(String.format("Plugin '%s' has no %s", path, DESCRIPTOR_FILE));
                    }
                    try (InputStream in = jar.getInputStream(jar.getEntry(DESCRIPTOR_FILE))) {
                        properties.load(in);
                    }
                }
                urls.add(path.toURI().toURL());
            }
        } catch (IOException e) {
            // No descriptor exists yet, so the exception names no plugin.
            throw new PluginRuntimeException(null, String.format("Could not read plugin '%s': %s", path, e.getMessage()), e);
        }
        // Without an id property the plugin takes the file or directory name, e.g. plugins/geo.jar
        // gives the id geo.jar.
        String id = properties.getProperty("id", path.getName());
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), parent);
        // A missing class property leaves a null class name, which only fails in activateAll.
        register(new PluginDescriptor(id, properties.getProperty("class"), loader, path.toPath()));
    }

    /**
     * Registers every plugin directory or jar in the given directory, in name order.
     */
    public void scanDirectory(Path directory) {
        try (Stream<Path> children = Files.list(directory)) {
            // Every child is taken as a plugin, and an entry that fails stops the scan there,
            // leaving the earlier ones registered.
            children.sorted().forEach(child -> addPath(child.toFile()));
        } catch (IOException e) {
            throw new PluginRuntimeException(null, String.format("Could not read plugin directory '%s'", directory), e);
        }
    }

    /**
     * Creates each registered plugin, in order, and hands it to the consumer.
     *
     * @throws PluginRuntimeException naming the plugin that could not be created or that the consumer failed on
     */
    public void activateAll(Consumer<Plugin> consumer) {
        for (PluginDescriptor descriptor : registered) {
            Plugin plugin;
            try {
                Class<?> pluginClass = Class.forName(descriptor.getPluginClassName(), true, descriptor.getClassLoader());
                // The class needs a public constructor taking a PluginDescriptor; otherwise a
                // NoSuchMethodException is reported below.
                plugin = (Plugin) pluginClass.getConstructor(PluginDescriptor.class).newInstance(descriptor);
            } catch (InvocationTargetException e) {
                // An exception from the plugin's own constructor is unwrapped, so its cause and
                // text are reported.
                throw new PluginRuntimeException(descriptor, String.valueOf(e.getCause()), e.getCause());
            } catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
                // Covers a missing class or constructor, a class that is not a Plugin, and the
                // null class name of a descriptor without a class property.
                throw new PluginRuntimeException(descriptor, "could not load plugin class " + descriptor.getPluginClassName(),
                        e);
            }
            try {
                consumer.accept(plugin);
            } catch (PluginRuntimeException e) {
                // Failures that already name a plugin pass through; others are tagged with this
                // descriptor, e.g. a startUp throwing PluginRuntimeException("bad setting")
                // becomes one naming this plugin.
                throw e.getPlugin() == null ? new PluginRuntimeException(descriptor, e.getMessage(), e) : e;
            } catch (RuntimeException e) {
                // String.valueOf gives the text "null" when the exception has no message.
                throw new PluginRuntimeException(descriptor, String.valueOf(e.getMessage()), e);
            }
            // Reached only when the consumer returns normally, so a failed plugin never
            // contributes features.
            activated.add(plugin);
        }
    }

    public void collectFeatures(ExtensionPoints extensionPoints) {
        // Adds features plugin by plugin in activation order; a second call adds them all again.
        activated.forEach(plugin -> plugin.getFeatures().forEach(extensionPoints::addFeature));
    }

    public List<Plugin> getActivated() {
        // A read-only view, so it also shows plugins activated after it was taken.
        return Collections.unmodifiableList(activated);
    }
}
