package nz.org.telbero.cli;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Locale;

import lombok.Getter;

import nz.org.telbero.engine.i18n.Messages;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemSink;

/**
 * Where the command line program writes: results to the output stream, problems and notices to the error stream; and
 * where it reads what a user types, the standard input.
 */
public class Terminal implements ProblemSink {

  @Getter private final PrintStream out;
  @Getter private final PrintStream err;
  @Getter private final InputStream in = System.in;
  @Getter private final Locale locale = Locale.getDefault();
  private final Messages messages;

  public Terminal(PrintStream out, PrintStream err, Messages messages) {
    this.out = out;
    this.err = err;
    this.messages = messages;
  }

  /**
   * Prints the problem with its severity.
   */
  @Override
  public void log(Problem problem) {
    err.format("%s: %s%n", problem.getSeverity(), messages.renderProblem(problem));
  }

  public void printProblems(Problem... problems) {
    for (Problem problem : problems) {
      log(problem);
    }
  }
}
