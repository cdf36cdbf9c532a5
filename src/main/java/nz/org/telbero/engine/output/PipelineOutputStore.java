package nz.org.telbero.engine.output;

import java.net.URI;

import nz.org.telbero.engine.Identified;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * A kind of place where a pipeline's outputs are stored, such as a directory of files or a database.
 */
public interface PipelineOutputStore extends Identified {

    /**
     * Options for storing outputs under the given reference, which the caller may change before {@link #create}.
     */
    PipelineOutputOptions newOutputOptions(String reference);

    /**
     * How well this store suits the location: 0 when it can not store outputs there; the highest score wins.
     */
    int isApplicable(URI outputLocation);

    /**
     * The container that the pipeline's outputs go into, at the location.
     */
    ResultOrProblems<PipelineOutputContainer> create(URI outputLocation, RealizedPipeline pipeline,
            PipelineOutputOptions options);
}
