/*
 * Checks the command-line bootstrap directly: that its set-up steps must be taken in order, that
 * repeated sections of a settings file are merged, and how --log-level text is parsed into pairs
 * of logger and level.
 */
package nz.org.telbero.engine.cli;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nz.org.telbero.cli.Terminal;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.util.Pair;

public class CliBootstrapTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test(expected = TelberoException.class)
  public void statesCanNotBeSkipped() {
    // Setting the terminal on a fresh bootstrap, before the application home is set, is refused
    // with an exception.
    new CliBootstrap().setTerminal(new Terminal(System.out, System.err, null));
  }

  @Test
  public void repeatedSettingsAreMergedInFileOrder() throws IOException {
    Path home = tmp.getRoot().toPath();
    Files.createDirectories(home.resolve("i18n"));
    // The global section appears twice; the load-plugin values from both copies are kept as one
    // list in the order written, and the engine section between them stays separate.
    Files.writeString(home.resolve("settings.ini"),
        "[global]\nload-plugin = a\n[engine]\nuse-ini-ng = true\n[global]\nload-plugin = b\nload-plugin = c\n");
    CliBootstrap bootstrap = new CliBootstrap();
    // The steps run in order: application home, then a terminal that uses the bootstrap's
    // messages, then root options naming this folder as the telbero home; only after that are the
    // settings read.
    bootstrap.setApplicationHome(home);
    bootstrap.setTerminal(new Terminal(System.out, System.err, bootstrap.getMessages()));
    bootstrap.setRootOptions(new CliRoot(Map.of(CliRoot.TELBERO_HOME_ENV, home.toString())));

    assertThat(bootstrap.getSettings().get("global.load-plugin"), contains("a", "b", "c"));
    assertThat(bootstrap.getSettings().get("engine.use-ini-ng"), contains("true"));
  }

  @Test
  public void logLevelsForPackagesStartFromTheTelberoPackage() {
    List<Pair<Logger, Level>> parsed =
        CliBootstrap.parseLogLevelFromArgs(new String[] {"--log-level", ".engine=ERROR,INFO"}, null);
    // A logger name that starts with a dot is taken relative to nz.org.telbero, so .engine becomes
    // nz.org.telbero.engine.
    assertThat(parsed.get(0).getLeft().getName(), equalTo("nz.org.telbero.engine"));
    assertThat(parsed.get(0).getRight(), equalTo(Level.ERROR));
    // a level without a logger name applies to the root and the telbero loggers
    assertThat(parsed.get(2).getLeft().getName(), equalTo("nz.org.telbero"));
    assertThat(parsed.get(2).getRight(), equalTo(Level.INFO));
  }
}
