package nz.org.telbero.problem;

import java.util.function.Consumer;

/**
 * Somewhere to send problems that are not returned to a caller, such as warnings that a user should see.
 */
public interface ProblemSink extends Consumer<Problem> {

    ProblemSink DEVNULL = problem -> {};

    void log(Problem problem);

    @Override
    default void accept(Problem problem) {
        log(problem);
    }
}
