package nz.org.telbero.engine.model;

import java.util.List;
import java.util.Optional;

import lombok.Getter;

import nz.org.telbero.engine.bind.BoundParameters;

/**
 * A model with the parameters its framework was built with (of type P) and the values bound to its own parameters.
 */
public abstract class BaseModel2<P> implements Model {

	@Getter private final ModelFramework framework;
	@Getter private final BoundParameters frameworkParameters;
	/**
	 * The values of the model's own parameters; {@link BoundParameters#flatMap} fails when any is missing or invalid.
	 */
	@Getter private final BoundParameters boundParameters;
	@Getter private final List<? extends ModelParameter> modelParameters;

	public BaseModel2(ModelFramework framework, BoundParameters frameworkParameters, BoundParameters boundParameters,
			List<? extends ModelParameter> modelParameters) {
		this.framework = framework;
		this.frameworkParameters = frameworkParameters;
		this.boundParameters = boundParameters;
		this.modelParameters = modelParameters;
	}

	public Optional<ModelParameter> getModelParameter(String name) {
		return modelParameters.stream().filter(p -> p.getName().equals(name)).map(p -> (ModelParameter) p).findFirst();
	}
}
