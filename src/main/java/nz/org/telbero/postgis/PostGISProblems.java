/*
 * Declares the problems PostGIS output can report, one factory method each; the annotations fix
 * some severities at INFO or WARNING. get() obtains the implementation through Problems.get.
 */
package nz.org.telbero.postgis;

import java.net.URI;

import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.engine.output.Format;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.engine.problem.SeverityLevel;

public interface PostGISProblems extends ProblemFactory {

    /**
     * The output store uses this as the parent of location validation errors and sets its severity
     * from them.
     */
    Problem invalidLocation(URI location);

    Problem connectionFailure(URI location, String cause);

    /**
     * The three tips are attached as children of connectionFailure.
     */
    @SeverityLevel(Problem.Severity.INFO)
    Problem connectionTipSpelling();

    @SeverityLevel(Problem.Severity.INFO)
    Problem connectionTipPassword();

    @SeverityLevel(Problem.Severity.INFO)
    Problem connectionTipConnectivity();

    /**
     * Raised when the database has no spatial_ref_sys table.
     */
    Problem databaseNotSpatial();

    @SeverityLevel(Problem.Severity.WARNING)
    Problem passwordInClearText();

    @SeverityLevel(Problem.Severity.WARNING)
    Problem ignoredFromLocation(String option, String location);

    /**
     * Raised in create for any format other than postgis, and in createSink for any format.
     */
    @SeverityLevel(Problem.Severity.WARNING)
    Problem userSpecifiedFormatIgnored(Format format);

    /**
     * Callers in this package keep the returned instance in a static field.
     */
    static PostGISProblems get() {
        return Problems.get(PostGISProblems.class);
    }
}
