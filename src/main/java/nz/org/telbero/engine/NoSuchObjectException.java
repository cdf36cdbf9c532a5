package nz.org.telbero.engine;

import nz.org.telbero.problem.Problem;

/**
 * No object of the asked-for kind exists with the given id.
 */
public class NoSuchObjectException extends TelberoException {

    public NoSuchObjectException(Problem problem) {
        super(problem);
    }
}
