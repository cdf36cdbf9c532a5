package nz.org.telbero.engine.cli;

import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Spec;

/**
 * A command that groups sub-commands: run alone, it prints its usage.
 */
public class StubCommand implements Runnable {

  @Spec
  CommandSpec spec;

  @Option(names = {"-h", "--help"}, usageHelp = true, description = "Show this help and exit.")
  boolean helpRequested;

  @Override
  public void run() {
    spec.commandLine().usage(spec.commandLine().getOut());
  }
}
