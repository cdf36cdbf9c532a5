/*
 * Declares the problems that bookmark lookup and reading report, obtained through get; each
 * method's arguments are the values put into its message, such as a location and format.
 */
package nz.org.telbero.engine.data;

import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;

/**
 * Problems finding and reading bookmarked data.
 */
public interface BookmarkProblems extends ProblemFactory {

    static BookmarkProblems get() {
        return Problems.get(BookmarkProblems.class);
    }

    Problem unknownFormat(String format, String formats);

    Problem noResolverFor(String location);

    Problem wrongDataType(String given, String wanted);

    Problem notAGrid(String location, String format, String reason);

    Problem noCrs(String location);
}
