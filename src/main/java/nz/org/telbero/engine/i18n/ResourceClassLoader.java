package nz.org.telbero.engine.i18n;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds resources (message bundles) in its URLs, under a name prefix, then in the loaders appended to it.  It loads no
 * classes of its own.
 */
public class ResourceClassLoader extends URLClassLoader {

    private final String prefix;
    private final List<ResourceClassLoader> appended = new CopyOnWriteArrayList<>();

    public ResourceClassLoader(String prefix, URL[] urls) {
        super(urls, null);
        this.prefix = prefix;
    }

    public ResourceClassLoader(URL[] urls) {
        this("", urls);
    }

    /**
     * Adds a loader for the resources that belong with the anchor class and its neighbours.  Loaders are searched in
     * the order they were appended.
     */
    public void append(Class<?> anchor, ResourceClassLoader loader) {
        appended.add(loader);
    }

    @Override
    public URL findResource(String name) {
        URL found = super.findResource(prefix + name);
        for (int i = 0; found == null && i < appended.size(); i++) {
            found = appended.get(i).findResource(name);
        }
        return found;
    }
}
