package nz.org.telbero.engine;

import nz.org.telbero.problem.Problem;

/**
 * An object with the same id has already been added.
 */
public class ObjectAlreadyExistsException extends TelberoException {

    public ObjectAlreadyExistsException(Problem problem) {
        super(problem);
    }
}
