package nz.org.telbero.engine.model;

import java.util.Set;

import lombok.Getter;

import nz.org.telbero.engine.bind.Parameter;
import nz.org.telbero.engine.bind.ParameterProperty;
import nz.org.telbero.engine.bind.ParameterTemplate;

/**
 * A parameter of a model, with the template that says more about the values it takes.
 */
public class ModelParameter {

	@Getter private final Parameter parameter;
	@Getter private final ParameterTemplate template;

	public ModelParameter(Parameter parameter, ParameterTemplate template) {
		this.parameter = parameter;
		this.template = template;
	}

	public String getName() {
		return parameter.getName();
	}

	public Set<ParameterProperty> getProperties() {
		return template.getProperties();
	}
}
