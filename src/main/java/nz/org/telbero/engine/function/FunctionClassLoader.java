package nz.org.telbero.engine.function;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes of a function jar, with the engine's class loader as its parent.
 */
public class FunctionClassLoader extends URLClassLoader {

  public FunctionClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }
}
