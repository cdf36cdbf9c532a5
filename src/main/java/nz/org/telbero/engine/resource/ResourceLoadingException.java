package nz.org.telbero.engine.resource;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.problem.Problem;

/**
 * A resource could not be loaded from its location.
 */
public class ResourceLoadingException extends TelberoException {

    public ResourceLoadingException(Problem problem) {
        super(problem);
    }
}
