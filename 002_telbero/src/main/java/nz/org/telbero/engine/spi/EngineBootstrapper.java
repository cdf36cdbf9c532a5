package nz.org.telbero.engine.spi;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.plugin.ExtensionPoints;

/**
 * Adds what the plugins' features provide to a new engine, before the plugins initialize it.
 */
public class EngineBootstrapper {

  public static void bootstrap(ExtensionPoints extensionPoints, Engine engine) {
  }
}
