/*
 * Declares the problems raised while storing outputs, one method for each kind; get returns the
 * implementation that Problems supplies for this interface.
 */
package nz.org.telbero.engine.output;

import java.net.URI;

import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.engine.problem.SeverityLevel;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Problems storing a pipeline's outputs.
 */
public interface OutputProblems extends ProblemFactory {

    static OutputProblems get() {
        return Problems.get(OutputProblems.class);
    }

    /**
     * Raised by PipelineOutputStores.getStoreFor when no store scores above 0.
     */
    Problem noStoreFor(URI location);

    Problem outputExists(URI location);

    Problem formatNotWritable(String format);

    /**
     * The only one declared at warning level.
     */
    @SeverityLevel(Problem.Severity.WARNING)
    Problem outputTypeAsText(String member, Type type, PipelineOutputStore store);

    Problem unsupportedCrs(CoordinateReferenceSystem crs);

    Problem decimalNotSupported(String member);
}
