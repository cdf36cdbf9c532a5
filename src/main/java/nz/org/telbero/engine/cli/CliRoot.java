package nz.org.telbero.engine.cli;

import ch.qos.logback.classic.Level;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * CLI context, contains settings that alter behaviour of CLI subcommands.
 */
@Command(name = "telbero", versionProvider = Main.class)
public class CliRoot extends StubCommand {

  /** environment variable */
  public static final String TELBERO_PROJECT_ENV = "TELBERO_PROJECT";
  /**
   * Read from the environment when --home is not given.
   */
  public static final String TELBERO_HOME_ENV = "TELBERO_HOME";

  /**
   * Environment variables, used as fallbacks for the home directory and the project ini.
   */
  private final Map<String,String> env;

  @Option(names = {"-V", "--version"}, versionHelp = true)
  boolean versionRequested;

  @Option(names = "--license")
  boolean licenseRequested;

  @Option(names = {"-e", "--show-stacktrace"})
  @Getter @Setter
  private boolean showStackTrace;

  @Deprecated
  @Option(names = "--no-core-plugins", hidden = true)
  @Getter @Setter
  private boolean disableLoadingCorePlugins;

  @Deprecated
  @Option(names = {"-l", "--load-plugin"}, hidden = true)
  @Getter @Setter
  private List<Path> pluginPaths = Lists.newArrayList();

  @Deprecated
  @Option(names = {"-b", "--home", "-H"}, hidden = true)
  @Setter
  private String homeDir = null;

  /**
   * The project ini to load. If not given, the {@link #TELBERO_PROJECT_ENV} environment
   * variable is used.
   */
  @Option(names = {"--project","-P"})
  @Setter
  String projectIni;

  @Option(names = "--log-level")
  @Setter
  private String logLevel;

  @Option(names = "--random-seed")
  @Getter @Setter
  private Long randomSeed;

  /**
   * Defaults to the number of available processors.
   */
  @Option(names = "--pipeline-threads")
  @Getter @Setter
  private Integer pipelineThreads = Runtime.getRuntime().availableProcessors();

  @Option(names = "--experimental-execution", hidden = true)
  @Getter @Setter
  private boolean experimentalExecution;

  @Option(names = "--show-project-errors")
  @Getter @Setter
  private boolean showProjectErrors;

  /**
   * Boxed so that null, meaning neither --beta nor --no-beta was given, differs from false.
   */
  @Option(names = "--beta", negatable = true)
  @Getter @Setter
  private Boolean betaFeaturesEnabled;


  /**
   * The value is upper-cased first. Unrecognised names fall back to DEBUG.
   */
  public Level getLogLevel() {
    return logLevel == null?null:Level.toLevel(logLevel.toUpperCase());
  }

  /** default constructor for picocli */
  public CliRoot() {
    this.env = System.getenv();
  }

  /** constructor for overriding the environment variables */
  CliRoot(Map<String,String> env) {
    this.env = env;
  }

  public boolean isHomeDirSpecified() {
    // A null environment map counts as having no variables set.
    return this.homeDir != null || (this.env != null && this.env.get(TELBERO_HOME_ENV) != null);
  }

  /**
   * The option takes precedence over TELBERO_HOME unless the option is null or empty.
   */
  public Optional<String> getHomeDir() {
    String homeDirValue = homeDir;
    if(Strings.isNullOrEmpty(homeDirValue)) {
      homeDirValue = env.get(TELBERO_HOME_ENV);
    }
    return Optional.ofNullable(homeDirValue);
  }

  public Optional<String> getProjectIni() {
    // An empty --project counts as not given and falls back to TELBERO_PROJECT.
    if(Strings.isNullOrEmpty(projectIni)) {
      return Optional.ofNullable(env.get(TELBERO_PROJECT_ENV));
    } else {
      return Optional.of(projectIni);
    }
  }

}
