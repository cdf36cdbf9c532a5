/*
 * Exception raised when a model fails validation, carrying the model and, when known, the pipeline
 * involved. Its constructors build the reported problem from a message, a given Problem, or the
 * failures of a realized pipeline.
 */
package nz.org.telbero.engine.model;

import java.util.Optional;

import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.pipeline.RealizedPipeline;

public class ModelValidationException extends TelberoException {
	private final ModelTemplate model;
	private final RealizedPipeline pipeline;
	
	@Deprecated
	public ModelValidationException(ModelTemplate model, String message) {
		// The message is wrapped as a single ERROR-severity problem.
		super(new Problem(Problem.Severity.ERROR, message));
		this.model = model;
		this.pipeline = null;
	}
	
	public ModelValidationException(ModelTemplate model, Problem problem) {
		super(problem);
		this.model = model;
		this.pipeline = null;
	}


	public ModelValidationException(ModelTemplate model, RealizedPipeline realizedPipeline, Problem problem) {
		super(problem);
		this.model = model;
		this.pipeline = realizedPipeline;
	}

	public ModelValidationException(ModelTemplate model, RealizedPipeline failedPipeline) {
		// The failures of the pipeline are gathered into one problem attributed to the model.
		super(Problems.foundWith(model, failedPipeline.getFailures()));
		this.model = model;
		this.pipeline = failedPipeline;
	}
	
	public Optional<RealizedPipeline> getRealizedPipeline() {
		// Two constructors leave the pipeline null, so it is exposed as an Optional.
		return Optional.ofNullable(pipeline);
	}

	public ModelTemplate getModel() {
		return model;
	}
}
