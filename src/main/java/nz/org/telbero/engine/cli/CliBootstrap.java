/*
 * Drives CLI startup as a chain of steps, each guarded by changeState so it can run only directly
 * after the step before it: application home, terminal, root options, plugins, engine, then
 * project. Each step fills fields that later steps read. The layout locates the i18n, lib and
 * plugin directories, and the terminal receives warnings and errors. The root options and the
 * flattened settings.ini map decide which plugins load, and the activated plugins and their
 * extension points feed the engine, which then builds the project from the located project ini.
 * Startup failures that end the program are thrown as ExitException with an exit code, while log
 * levels are parsed separately from the raw argument array and applied to logback loggers.
 */
package nz.org.telbero.engine.cli;

import ch.qos.logback.classic.Level;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import nz.org.telbero.cli.Terminal;
import nz.org.telbero.engine.BuildInfo;
import nz.org.telbero.engine.DefaultEngine;
import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.OsUtils;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.ProjectBuilder;
import nz.org.telbero.engine.RandomSingleton;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.core.EnginePlugin;
import nz.org.telbero.engine.i18n.DefaultMessages;
import nz.org.telbero.engine.i18n.ResourceClassLoader;
import nz.org.telbero.engine.ini.IniParser;
import nz.org.telbero.engine.plugin.ExtensionPoints;
import nz.org.telbero.engine.plugin.Plugin;
import nz.org.telbero.engine.plugin.PluginDescriptor;
import nz.org.telbero.engine.plugin.PluginRepository;
import nz.org.telbero.engine.plugin.PluginRuntimeException;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.engine.problem.SeverityLevel;
import nz.org.telbero.engine.resource.UriHelper;
import nz.org.telbero.engine.spi.EngineBootstrapper;
import nz.org.telbero.engine.spi.EngineCollection;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

import org.ini4j.Ini;
import org.ini4j.Profile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up a working telbero engine and {@link Project} for the CLI, moving through a fixed
 * sequence of {@link State}s. Holds the terminal, root options, settings, plugins, engine and
 * project as they are built.
 */
@Slf4j
public class CliBootstrap {

  /**
   * Lazily creates one shared instance; the constructor is public too, so other instances can
   * still be made, each with its own state.
   */
  public static CliBootstrap getInstance() {
    if(instance == null) {
      instance = new CliBootstrap();
    }
    return instance;
  }

  private static CliBootstrap instance;

  /**
   * Problem factory behind PROBLEMS; its noProjectFile warning is logged to the terminal when no
   * project ini can be found.
   */
  public interface LocalProblems extends ProblemFactory {
    @SeverityLevel(Problem.Severity.WARNING)
    Problem noProjectFile();
  }

  public static final LocalProblems PROBLEMS = Problems.get(LocalProblems.class);


  /**
   * Each state lists exactly one predecessor, so the steps must run in declaration order and none
   * can be skipped or repeated; NOTHING takes the no-argument constructor, so no state leads back
   * to it.
   */
  public enum State {
    NOTHING,
    APPLICATION_HOME_SET(NOTHING),
    TERMINAL_SET(APPLICATION_HOME_SET),
    ROOT_OPTIONS_SET(TERMINAL_SET),
    PLUGINS_ACTIVATED(ROOT_OPTIONS_SET),
    ENGINE_BUILT(PLUGINS_ACTIVATED),
    PROJECT_BUILT(ENGINE_BUILT);


    @Getter private final State[] allowedFrom;

    private State() {
      allowedFrom = new State[0];
    }

    private State(State... rest) {
      allowedFrom = rest;
    }

    /**
     * Returns true when the given state is one this state may be entered from.
     */
    public boolean isAllowedFrom(State currentState) {
      // Compares by identity against the listed predecessors, e.g.
      // ENGINE_BUILT.isAllowedFrom(PLUGINS_ACTIVATED) is true while
      // ENGINE_BUILT.isAllowedFrom(ROOT_OPTIONS_SET) is false.
      for (int i = 0; i < allowedFrom.length; i++) {
        if (allowedFrom[i] == currentState) {
          return true;
        }
      }
      return false;
    }
  }

  @Getter private ProjectBuilder builder;
  @Getter private State state = State.NOTHING;

  @Getter private Terminal terminal;
  @Getter private CliRoot cliRoot;
  @Getter private DefaultEngine engine;
  @Getter private Project project;
  @Getter private Map<String, List<String>> settings;
  @Getter @Setter private PluginRepository pluginRepository;
  @Getter private ExtensionPoints extensionPoints;
  @Getter private DefaultMessages messages;
  @Getter private AppLayout layout;

  /**
   * Extension points and messages exist from construction, so i18n loaders can be appended to
   * messages during setTerminal, before any plugin is loaded.
   */
  public CliBootstrap() {
    extensionPoints = new ExtensionPoints();
    messages = new DefaultMessages(extensionPoints);
  }

  /**
   * The callback runs before the state is updated, so if it throws, the state stays where it was
   * and the same step can be attempted again; an out-of-order call throws TelberoException without
   * running the callback.
   */
  protected void changeState(State nextState, Runnable callback) {
    if(nextState.isAllowedFrom(state)) {
      callback.run();
      state = nextState;
    } else {
      throw new TelberoException(String.format("Application did not start properly... can not move from '%s' to '%s'", state, nextState));
    }
  }


  /**
   * The layout created here is what later steps use to find the plugins, optional plugins, i18n
   * and lib directories.
   */
  public void setApplicationHome(Path appHome) {
    changeState(State.APPLICATION_HOME_SET, () -> {
      layout = new AppLayout(appHome);
    });
  }

  /** find user-specific Telbero config directory */
  Path getUserTelbeRoHome() {
    // A --home option or TELBERO_HOME takes precedence over the per-OS default location.
    return cliRoot.getHomeDir().map(v -> Paths.get(v)).orElseGet(() -> getDefaultUserTelbeRoHome());
  }

  Path getDefaultUserTelbeRoHome() {
    // On Linux this is ~/.config/telbero, and on other systems ~/TelbeRo.
    return Paths.get(System.getProperty("user.home")).
        resolve(OsUtils.isLinux() ?".config/telbero" : "TelbeRo");
  }

  /**
   * pluginRepository must be set through its setter beforehand, since no step assigns it. Paths
   * given with --load-plugin are used as given, while settings paths go through toPluginPath; any
   * missing path exits with code 1. Features are collected only after every plugin has started.
   */
  public void initializePlugins() {
    changeState(State.PLUGINS_ACTIVATED, () -> {
      //start by registering core and CLI plugins
      pluginRepository.register(EnginePlugin.DESCRIPTOR);
      pluginRepository.register(CliPlugin.DESCRIPTOR);

      //scan additional plugin paths if required
      for (Path plugin : cliRoot.getPluginPaths()) {
        if(Files.exists(plugin)) {
          pluginRepository.addPath(plugin.toFile());
        } else {
          throw new ExitException(1, "Plugin '%s' does not exist", plugin);
        }
      }

      // Takes every value of every global.load-plugin entry in settings order; with no such entry
      // the list starts empty.
      List<Path> pluginPaths = settings.getOrDefault("global.load-plugin", List.of()).stream()
          .map(path -> toPluginPath(path))
          .collect(Collectors.toList());

      // betaFeaturesEnabled has three values: --beta adds the beta plugin path once, --no-beta
      // removes any path whose last element is named beta, and null leaves the settings list
      // untouched, e.g. load-plugin = beta with --no-beta loads no beta plugin.
      if (cliRoot.getBetaFeaturesEnabled() == Boolean.TRUE) {
        Path betaPluginPath = toPluginPath("beta");
        if (!pluginPaths.contains(betaPluginPath)) {
          pluginPaths.add(betaPluginPath);
        }
      } else if (cliRoot.getBetaFeaturesEnabled() == Boolean.FALSE) {
        pluginPaths.removeIf(path -> path.getFileName().toString().equals("beta"));
      }

      //scan additional plugin paths specified in settings if required
      for (Path plugin : pluginPaths) {
        if(Files.exists(plugin)) {
          pluginRepository.addPath(plugin.toFile());
        } else {
          throw new ExitException(1, "Plugin '%s' does not exist", plugin);
        }
      }


      // Only the first value is read, and Boolean.valueOf treats anything but a case-insensitive
      // true as false; the OR lets either the setting or --no-core-plugins disable core plugins,
      // and neither can re-enable them once the other has.
      boolean skipCorePlugins = false;
      if(settings.containsKey("global.no-core-plugins")) {
        skipCorePlugins = Boolean.valueOf(settings.get("global.no-core-plugins").get(0));
      }
      skipCorePlugins |= cliRoot.isDisableLoadingCorePlugins();

      //scan the core plugins directory
      if (!skipCorePlugins) {
        // A missing plugins directory only prints a warning, so startup continues with whatever
        // plugins came from explicit paths.
        Path corePlugins = layout.getPluginsDir();
        if (Files.isDirectory(corePlugins)) {
          pluginRepository.scanDirectory(corePlugins);
        } else {
          terminal.getErr().format("WARN: Application home '%s' does not include a plugins directory%n", getLayout().getRoot());
        }
      }

      //start plugins
      startPlugins();

      // collect features from the plugins
      pluginRepository.collectFeatures(extensionPoints);
    });
  }

  /**
   * For example "beta" becomes beta under the plugins directory if it exists, else beta under the
   * optional plugins directory, else beta under the user home; only the first two are checked
   * here, and the caller checks the third. Normalizing lets the contains check for the beta path
   * match entries built the same way.
   */
  private Path toPluginPath(String plugin) {
    //look in the core plugins dir, then the optional plugins dir
    Path resolved;
    Path pluginPath = layout.getPluginsDir().resolve(plugin);
    if(Files.exists(pluginPath)) {
      resolved = pluginPath;
    } else {
      pluginPath = layout.getPluginsOptionalDir().resolve(plugin);
      if(Files.exists(pluginPath)) {
        resolved = pluginPath;
      } else {
        //otherwise resolve against the user's telbero home (absolute paths are kept as they are)
        resolved = getUserTelbeRoHome().resolve(plugin);
      }
    }
    return resolved.normalize();
  }

  /**
   * For each plugin, its message resources are added before its startUp receives the settings map
   * and terminal. A PluginRuntimeException becomes an exit with code 1, naming the plugin when the
   * exception carries its descriptor.
   */
  void startPlugins() {
    log.info("Starting plugins ...");
    try {
      pluginRepository.activateAll(plugin -> {
        log.info("  {}...", plugin.getId());
        messages.addPluginResources(plugin);
        plugin.startUp(settings, getTerminal());
      });
    } catch (PluginRuntimeException e) {
      PluginDescriptor pd = e.getPlugin();
      if(pd == null) {
        throw new ExitException(1, e,
            "Plugins did not start correctly - %s - try disabling the failing plugin and start TelbeRo again.", e.getMessage());
      } else {

        throw new ExitException(1, e,
            "Plugin '%s' did not start - %s - try disabling the failing plugin and start TelbeRo again.  ",
            e.getPlugin().getPluginId(),
            e.getMessage());
      }
    }
  }

  /**
   * cliRoot is assigned before collectSettings runs because settings lookup reads the home
   * directory option from it; a given random seed is applied to RandomSingleton at this point.
   */
  public void setRootOptions(CliRoot root) {
    changeState(State.ROOT_OPTIONS_SET, () -> {
      cliRoot = root;

      if(cliRoot.getRandomSeed() != null) {
        RandomSingleton.setSeed(cliRoot.getRandomSeed());
      }

      settings = collectSettings();
    });
  }

  /**
   * Flattens settings.ini into "section.entry" keys. For example, [global] load-plugin = beta
   * becomes "global.load-plugin" -> ["beta"]. The legacy ~/telbero location is only used when
   * neither --home nor TELBERO_HOME is set. With no file at all, an empty map is returned.
   */
  Map<String, List<String>> collectSettings() {
    Path settingsFile = getUserTelbeRoHome().resolve("settings.ini");
    log.info("Looking for settings file - {}", settingsFile);
    if(!settingsFile.toFile().exists()) {
      File oldLocation = Paths.get(System.getProperty("user.home"), "telbero", "settings.ini").toFile();
      if(oldLocation.exists() && !cliRoot.getHomeDir().isPresent()) {
        terminal.log(Problem.warning("Engine settings loaded from default legacy location %s.  Move this file to %s to hide this warning", oldLocation, getDefaultUserTelbeRoHome()));
        settingsFile = oldLocation.toPath();
      } else {
        log.info("No settings file found");
        return Collections.emptyMap();
      }
    }

    // An IOException from opening or parsing the file ends the program with a problem reported
    // against the settings file.
    Ini ini;
    try (FileInputStream settingsStream = new FileInputStream(settingsFile.toFile())) {
      ini = IniParser.parse(settingsStream);
    } catch (IOException e) {
      throw new ExitException(Problems.foundWith(settingsFile, Problems.caught(e)), e);
    }

    // Repeated sections with the same name are all visited and their values appended in order,
    // e.g. two [global] sections holding load-plugin = a and load-plugin = b give
    // "global.load-plugin" -> [a, b].
    Map<String, List<String>> rawSettings = Maps.newHashMap();
    for (String sectionName : ini.keySet()) {
      List<Profile.Section> sections = ini.getAll(sectionName);
      for (Profile.Section section : sections) {
        for (String entryName : section.keySet()) {
          List<String> values = section.getAll(entryName);
          String combinedKey = sectionName + "." + entryName;
          rawSettings.compute(combinedKey,
              (k, existing) -> {
                if(existing == null) {
                  return values;
                } else {
                  return Lists.newArrayList(Iterables.concat(existing, values));
                }
              });
        }
      }
    }

    return rawSettings;
  }

  /**
   * initializeI18n reads layout, which is why this step must follow setApplicationHome.
   */
  public void setTerminal(Terminal term) {
    changeState(State.TERMINAL_SET, () -> {
      terminal = term;
      initializeI18n();
    });
  }



  /**
   * The engine is constructed and assigned before changeState checks the state, so only the work
   * inside the callback is guarded. Settings keys are kept if they start with "engine" and passed
   * unchanged, e.g. "engine.x" is kept and "global.x" is not.
   */
  public DefaultEngine buildEngine() {
    Map<String, List<String>> engineSettings =
        settings.
            entrySet().
            stream().
            filter(e -> e.getKey().startsWith("engine")).
            collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));


    engine = new DefaultEngine(BuildInfo.getBuildInfo(),
        pluginRepository.getActivated(),
        extensionPoints,
        engineSettings,
        getUserTelbeRoHome());
    engine.setMessages(getMessages());

    // Collections are registered and the terminal set as problem sink before EngineBootstrapper
    // runs over the extension points with this engine.
    changeState(State.ENGINE_BUILT, () -> {
      //instantiate collections
      for (EngineCollection feature : extensionPoints.getFeaturesOfType(EngineCollection.class)) {
        engine.registerCollection(feature.newInstance(engine));
      }
      engine.setProblemSink(terminal);

      EngineBootstrapper.bootstrap(extensionPoints, engine);

      if(cliRoot.isExperimentalExecution()) {
        log.warn("Ignoring --experimental-execution - this option is now deprecated and will disappear in a future version");
      }

      // CliRoot defaults this option to the number of available processors, so it is null only
      // when explicitly set to null.
      if(cliRoot.getPipelineThreads() != null) {
        getEngine().getPipelineExecutor().setNumThreads(cliRoot.getPipelineThreads());
      }

      // Give plugins a chance to do any engine initializations.
      for(Plugin plugin : engine.getPlugins()) {
        // A plugin that throws is reported on stderr and the loop moves on, so one failing plugin
        // neither stops the others nor makes buildEngine fail.
        try {
          plugin.initializeEngine(engine, getTerminal());
        } catch (Throwable ex) {
          terminal.getErr().format("There were problems during engine initialization:%n%n");
          terminal.getErr().format("Failed to initialize engine with plugin %s, Cause: %s%n", plugin.getDescriptor(), messages.renderProblem(ex));
        }
      }

    });

    return engine;
  }

  /**
   * Every problem from building or validating passes through problemConsumer, which drops
   * duplicates by equality, counts distinct ones and, with --show-project-errors, prints them
   * under a heading written once on the first.
   */
  public Project buildProject() {
    changeState(State.PROJECT_BUILT, () -> {
      AtomicInteger errorCount = new AtomicInteger();
      Set<Problem> seen = new HashSet<>();

      Consumer<Problem> problemConsumer = p -> {
        boolean notYetSeen = seen.add(p);
        if (!notYetSeen) { return; }
        // Warnings count too, since drained warnings go through the same consumer.
        int count = errorCount.incrementAndGet();
        if (this.cliRoot.isShowProjectErrors()) {
          if (count == 1) {
            terminal.getErr().format("There were problems during engine initialization:%n");
          }
          terminal.printProblems(p);
        }
      };

      URI projectLocation = getProjectConfigLocation();

      ResultOrProblems<Project> built = engine.buildProject(projectLocation, problemConsumer);
      // Warnings go to the consumer first; if no project was built, its problems end the program,
      // reported against --project.
      project = built.drainWarnings(problemConsumer).orElseThrow(ps -> new ExitException(Problems.foundWith("--project", ps)));

      // only validate the project when its errors are to be shown
      if (this.cliRoot.isShowProjectErrors()) {
        // Without --show-project-errors validation is skipped, so the count then reflects only
        // problems from building the project.
        project.validate(problemConsumer);
      }
      // what errors have we seen?
      if(errorCount.get() > 0) {
        // When problems were hidden, a one-line hint is printed; when they were shown, a blank
        // line closes the printed list.
        if(!cliRoot.isShowProjectErrors()) { //point the user at --show-project-errors
          terminal.getErr().format("There were problems during engine initialization, run telbero with --show-project-errors for more details%n", errorCount.get());
        } else {
          terminal.getErr().format("%n");
        }
      }
    });

    return project;
  }

  /**
   * The project is looked up from the --project option, then TELBERO_PROJECT, then
   * ./project.ini. If none is found, a warning is logged and the empty project location is used.
   * Relative locations resolve against the working directory.
   */
  URI getProjectConfigLocation() {
    // An empty or missing --project first falls back to TELBERO_PROJECT inside getProjectIni, and
    // only then to project.ini in the working directory, taken as an absolute path.
    String projectIni = cliRoot.getProjectIni().orElseGet(() -> {
      File pwdProjectIni = new File("project.ini");
      if(pwdProjectIni.exists()) {
        return pwdProjectIni.getAbsolutePath();
      } else {
        terminal.log(PROBLEMS.noProjectFile());
        return null;
      }
    });

    if(projectIni == null) {
      return Engine.EMPTY_PROJECT_LOCATION;
    }

    // A location that cannot be turned into a URI ends the program with exit code 1, reported
    // against --project.
    return UriHelper.uriFromLocation(projectIni, Paths.get(".").toUri()).
        orElseThrow(ps -> new ExitException(1, Problems.foundWith("--project", ps)));
  }

  /**
   * Resources from the layout's i18n directory are appended under Main.class. A missing directory
   * is only logged and API resources are still added, but a malformed directory URL returns early
   * and skips api.jar as well.
   */
  private void initializeI18n() {
    Path externalBundlePath = layout.getI18nDir();
    if (Files.isDirectory(externalBundlePath)) {
      ResourceClassLoader forI18nDir;
      try {
        forI18nDir = new ResourceClassLoader(
            "",
            new URL[]{externalBundlePath.toFile().toURI().toURL()});
      } catch (MalformedURLException e) {
        terminal.getErr().println("Could not open ");
        return;
      }
      messages.getClassLoader().append(Main.class, forI18nDir);
    } else {
      log.error("No core i18n resources found!");
    }

    addApiI18nToMessages();
  }

  /**
   * Adds the API i18n resources, found in api.jar in the lib directory, to the messages instance.
   */
  public void addApiI18nToMessages() {
    ResourceClassLoader apiLoader;
        // A missing or unreadable api.jar only prints a note to stderr, and messages go on without
        // API resources, which are appended under Engine.class.
        final Path apiJar = layout.getLibDir().resolve("api.jar");
    try {
      if(!Files.isReadable(apiJar)) {
        terminal.getErr().println("Cannot find API i18n resources at " + apiJar);
        return;
      } else {
        apiLoader = new ResourceClassLoader(new URL[]{apiJar.toUri().toURL()});
      }
    } catch (MalformedURLException e) {
      terminal.getErr().println("Failed to open API i18n resources!");
      return;
    }
    messages.getClassLoader().append(Engine.class, apiLoader);
  }


  /**
   * The terminal field is used only for error output, so it needs setTerminal to have run; pairs
   * are applied in list order, so a later entry for the same logger wins.
   */
  public void setLogLevel(String [] args) {
    parseLogLevelFromArgs(args, terminal).
        forEach(pair -> pair.getLeft().setLevel(pair.getRight()));
  }

  /** return a list of logger/level pairs identified from the cmd line args passed to the telbero command */
  public static List<Pair<ch.qos.logback.classic.Logger, Level>> parseLogLevelFromArgs (String [] args, Terminal terminal){
    String logLevel = null;
    int idx=0;
    // Every argument is scanned and logLevel is overwritten each time, so the last --log-level
    // wins; both --log-level=x and --log-level x are read, and a trailing --log-level with no
    // value keeps any earlier value.
    for(String arg : args){
      if(arg.startsWith("--log-level")){
        String [] parts = arg.split("=",2);

        if(parts.length > 1) {
          logLevel = parts[1];
        } else if (args.length > idx + 1){
          logLevel = args[idx + 1];
        }
      }
      idx++;
    }

    if(logLevel != null){

      List<Pair<ch.qos.logback.classic.Logger, Level>> parsed = new LinkedList<>();
      // multiple logger config can be separated by commas
      String [] levels = logLevel.split(",");

      // An entry with "=" sets one named logger, e.g. ".engine.cli=debug" sets
      // nz.org.telbero.engine.cli to DEBUG; a bare level such as "info" sets both ROOT and
      // nz.org.telbero. Level.toLevel falls back to DEBUG for unrecognised names.
      for(String string : levels) {
        // slf4j loggers are cast to logback loggers so that their level can be set
        if(string.contains("=")){
          String [] nameAndLevel = string.split("=",2);
          String name = nameAndLevel[0];
          Level level = Level.toLevel(nameAndLevel[1]);

          // A leading dot is shorthand for a logger under nz.org.telbero.
          if(name.startsWith(".")) {
            name = "nz.org.telbero" + name;
          }

          try{
            ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name);
            parsed.add(Pair.of(logger, level));
          }catch (ClassCastException ex){
            terminal.getErr().format("Logging configuration error, can not set log level");
            return Collections.emptyList();
          }
        }else {
          try{
            for(String loggerName : new String [] {"ROOT", "nz.org.telbero"}){
              ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(loggerName);
              parsed.add(Pair.of(logger, Level.toLevel(string)));
            }

          }catch (ClassCastException ex){
            //logging not using logback
            terminal.getErr().format("Logging configuration error, can not set log level");
            return Collections.emptyList();
          }

        }

      }
      return parsed;

    }

    // Also reached when no --log-level is present, so setLogLevel then changes nothing.
    return Collections.emptyList();
  }
}
