package nz.org.telbero.engine.cli;

import java.nio.file.Path;

import lombok.Getter;

/**
 * The directories of an installed telbero (the application home).
 */
public class AppLayout {

  @Getter private final Path root;

  public AppLayout(Path root) {
    this.root = root;
  }

  /**
   * The core plugins, each started at every run.
   */
  public Path getPluginsDir() {
    return root.resolve("plugins");
  }

  /**
   * Plugins that start only when asked for, such as {@code beta}.
   */
  public Path getPluginsOptionalDir() {
    return root.resolve("plugins-optional");
  }

  public Path getI18nDir() {
    return root.resolve("i18n");
  }

  public Path getLibDir() {
    return root.resolve("lib");
  }
}
