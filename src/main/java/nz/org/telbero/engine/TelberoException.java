package nz.org.telbero.engine;

import lombok.Getter;

import nz.org.telbero.problem.Problem;

/**
 * An unchecked exception for failures that a user should hear about, optionally carrying a {@link Problem}.
 */
public class TelberoException extends RuntimeException {

    /**
     * The problem that describes this failure, or null when it was built from a plain message.
     */
    @Getter private final Problem problem;

    public TelberoException(String message) {
        this(message, (Throwable) null);
    }

    public TelberoException(String message, Throwable cause) {
        super(message, cause);
        this.problem = null;
    }

    public TelberoException(Problem problem) {
        this(problem, problem.getException());
    }

    public TelberoException(Problem problem, Throwable cause) {
        super(problem.getMessage(), cause);
        this.problem = problem;
    }
}
