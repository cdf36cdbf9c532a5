package nz.org.telbero.engine.model;

import nz.org.telbero.engine.Identified;
import nz.org.telbero.engine.bind.BoundParameters;
import nz.org.telbero.engine.bind.ParameterSet;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.RealizedPipeline;

/**
 * A model written in code, which a project holds by its id: given values for its parameters, it builds the pipeline
 * of the model.
 */
public interface ModelTemplate extends Identified {

	ParameterSet getParameterSet();

	/**
	 * @param bound values bound to the {@link #getParameterSet() parameters}
	 * @param outputOptions how the outputs are aggregated and sorted
	 */
	RealizedPipeline createPipeline(BoundParameters bound, OutputOptions outputOptions, ExecutionContext context);
}
