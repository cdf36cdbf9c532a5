package nz.org.telbero.engine.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import nz.org.telbero.cli.Terminal;
import nz.org.telbero.engine.BuildInfo;
import nz.org.telbero.engine.plugin.Plugin;
import nz.org.telbero.engine.plugin.PluginRepository;
import nz.org.telbero.engine.spi.HasCliCommands;

import picocli.CommandLine;
import picocli.CommandLine.IVersionProvider;

/**
 * Starts the {@code telbero} command line program: moves the {@link CliBootstrap} through its states, adds the
 * commands that the plugins hand over and runs the command given.
 */
public class Main implements IVersionProvider {

  /**
   * The application home, as the launcher script sets it.
   */
  public static final String HOME_PROPERTY = "telbero.home";

  @Override
  public String[] getVersion() {
    return new String[] {"telbero " + BuildInfo.getBuildInfo().getVersion()};
  }

  public static void main(String[] args) {
    System.exit(run(CliBootstrap.getInstance(), findApplicationHome(), args, System.getenv(), System.out,
        System.err));
  }

  /**
   * Runs the program with the given arguments and environment, returning its exit status.
   */
  public static int run(CliBootstrap bootstrap, Path appHome, String[] args, Map<String, String> env, PrintStream out,
      PrintStream err) {
    // the root options are read before the plugins start, into an object of their own: picocli takes an option's
    // value before its first parse as its initial value, and a second parse would turn a flag that is already set off
    CliRoot root = new CliRoot(env);
    CliRoot command = new CliRoot(env);
    try {
      bootstrap.setApplicationHome(appHome);
      bootstrap.setTerminal(new Terminal(out, err, bootstrap.getMessages()));
      bootstrap.setLogLevel(args);
      CommandLine commandLine = new CommandLine(command, new CommandLine.IFactory() {
        @Override
        public <K> K create(Class<K> cls) throws Exception {
          K created = CommandLine.defaultFactory().create(cls);
          if (created instanceof ApplicationCommand) {
            ((ApplicationCommand) created).setBootstrap(bootstrap);
          }
          return created;
        }
      });
      CommandLine rootOptions = new CommandLine(root).setStopAtUnmatched(true).setUnmatchedArgumentsAllowed(true);
      try {
        rootOptions.parseArgs(args);
      } catch (CommandLine.ParameterException e) {
        err.println(e.getMessage());
        e.getCommandLine().usage(err);
        return e.getCommandLine().getCommandSpec().exitCodeOnInvalidInput();
      }
      bootstrap.setRootOptions(root);
      bootstrap.setPluginRepository(new PluginRepository(Main.class.getClassLoader()));
      bootstrap.initializePlugins();

      if (root.licenseRequested) {
        out.print(readLicense());
        return 0;
      }

      for (Plugin plugin : bootstrap.getPluginRepository().getActivated()) {
        plugin.supportsFeature(HasCliCommands.class).ifPresent(feature -> feature.getCommands().forEach(given -> {
          if (given instanceof ApplicationCommand) {
            ((ApplicationCommand) given).setBootstrap(bootstrap);
          }
          commandLine.addSubcommand(given);
        }));
      }
      commandLine.setOut(new PrintWriter(out, true));
      commandLine.setErr(new PrintWriter(err, true));
      commandLine.setExecutionExceptionHandler((ex, cl, parseResult) -> handle(bootstrap, root, ex, err));
      return commandLine.execute(args);
    } catch (RuntimeException e) {
      return handle(bootstrap, root, e, err);
    } finally {
      if (bootstrap.getEngine() != null) {
        bootstrap.getEngine().close();
      }
    }
  }

  /**
   * Prints the failure, with its stack trace when asked for, and gives the exit status for it.
   */
  private static int handle(CliBootstrap bootstrap, CliRoot root, Exception ex, PrintStream err) {
    int status = 1;
    String message;
    if (ex instanceof ExitException) {
      ExitException exit = (ExitException) ex;
      status = exit.getExitStatus();
      message = exit.getProblem() == null ? exit.getMessage() : bootstrap.getMessages().renderProblem(exit.getProblem());
    } else {
      message = "Unexpected error: " + bootstrap.getMessages().renderProblem(ex);
    }
    if (!message.isEmpty()) {
      err.println(message);
    }
    if (root.isShowStackTrace()) {
      ex.printStackTrace(err);
    }
    return status;
  }

  private static String readLicense() {
    try (InputStream in = Main.class.getResourceAsStream("license.txt")) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new ExitException(1, e, "Could not read the licence: %s", e.getMessage());
    }
  }

  /**
   * The home the launcher names, or else the directory above the one that holds this program's jar.
   */
  static Path findApplicationHome() {
    String home = System.getProperty(HOME_PROPERTY);
    if (home != null) {
      return Paths.get(home);
    }
    try {
      return Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent()
          .getParent();
    } catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }
}
