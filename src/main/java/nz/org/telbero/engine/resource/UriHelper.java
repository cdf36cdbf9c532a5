package nz.org.telbero.engine.resource;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;

import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Turns locations that users give (file paths or URIs) into URIs.
 */
public class UriHelper {

    /**
     * A location with a scheme of two or more letters is taken as a URI, anything else as a file path resolved against
     * {@code relativeTo}.  Directories get a trailing slash, so that other locations resolve inside them.
     */
    public static ResultOrProblems<URI> uriFromLocation(String location, URI relativeTo) {
        try {
            if (location.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
                return ResultOrProblems.of(new URI(location));
            }
            // an existing directory's URI ends with a slash
            return ResultOrProblems.of(Paths.get(relativeTo).resolve(location).normalize().toUri());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return ResultOrProblems.failed(Problem.error(e, "'%s' is not a valid location: %s", location, e.getMessage()));
        }
    }
}
