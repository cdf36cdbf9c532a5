package nz.org.telbero.engine.cli;

import lombok.Getter;

import nz.org.telbero.problem.Problem;

/**
 * Ends the program with an exit status, after the message or problem it carries is printed.
 */
public class ExitException extends RuntimeException {

  @Getter private final int exitStatus;
  /**
   * The problem to print, or null when the message says it all.
   */
  @Getter private final Problem problem;

  public ExitException(int exitStatus, String fmt, Object... args) {
    this(exitStatus, null, fmt, args);
  }

  public ExitException(int exitStatus, Throwable cause, String fmt, Object... args) {
    super(String.format(fmt, args), cause);
    this.exitStatus = exitStatus;
    this.problem = null;
  }

  public ExitException(Problem problem, Throwable cause) {
    super(problem.getMessage(), cause);
    this.exitStatus = 1;
    this.problem = problem;
  }

  public ExitException(Problem problem) {
    this(1, problem);
  }

  public ExitException(int exitStatus, Problem problem) {
    super(problem.getMessage());
    this.exitStatus = exitStatus;
    this.problem = problem;
  }

  /**
   * Ends the program normally.
   */
  public static void quit() {
    throw new ExitException(0, "");
  }
}
