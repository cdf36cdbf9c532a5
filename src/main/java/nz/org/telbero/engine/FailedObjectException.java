package nz.org.telbero.engine;

import nz.org.telbero.problem.Problem;

/**
 * The object exists, but it failed to load: its problem says why.
 */
public class FailedObjectException extends TelberoException {

    public FailedObjectException(Problem problem) {
        super(problem);
    }
}
