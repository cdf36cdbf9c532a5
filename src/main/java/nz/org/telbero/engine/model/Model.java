package nz.org.telbero.engine.model;

import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * A model built by a {@link ModelFramework}: it realizes into a pipeline that can be run.
 */
public interface Model {

	ModelFramework getFramework();

	ResultOrProblems<RealizedPipeline> realize(ExecutionContext context);
}
