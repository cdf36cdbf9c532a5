/*
 * Declares the problems reported when a resource location can not be loaded; get looks up an
 * instance through Problems.get by this interface's class.
 */
package nz.org.telbero.engine.resource;

import java.net.URI;

import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;

/**
 * Problems loading resources.
 */
public interface ResourceProblems extends ProblemFactory {

    static ResourceProblems get() {
        return Problems.get(ResourceProblems.class);
    }

    Problem notFound(URI location);

    Problem noLoader(URI location);

    Problem httpStatus(URI location, int status);
}
