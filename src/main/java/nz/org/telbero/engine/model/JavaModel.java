/*
 * Base for models whose parameters bind onto a Java class named by the subclass's generic type
 * argument. At construction, the instance initializer resolves that class and builds the parameter
 * set. The public createPipeline binds the supplied parameters to a new object, validates it, and
 * then hands it to the subclass's createPipeline. appendOutputOptions adds output aggregation and
 * sort steps to a builder.
 */
package nz.org.telbero.engine.model;

import java.lang.reflect.ParameterizedType;

import nz.org.telbero.engine.bind.BoundParameters;
import nz.org.telbero.engine.bind.JavaParameterSet;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.RealizedPipelineBuilder;
import nz.org.telbero.engine.sort.SortBy;

public abstract class JavaModel<T> implements ModelTemplate {


	private JavaParameterSet<T> parameterSet;

	{
		// find the parameter class from the model's generic type argument
		this.parameterSet = JavaParameterSet.fromBindingClass(findParameterClass(this.getClass()));
	}

	/**
	 * Reads the type argument from the concrete class's direct generic superclass. For example,
	 * class M extends BasePipelineModel<M.Params> resolves to M.Params; a class whose superclass
	 * is not parameterized is reported as a RuntimeException.
	 */
	protected Class<T> findParameterClass(Class<?> modelClass) {

		ParameterizedType genericSuperclass;
		try {
			genericSuperclass = (ParameterizedType) modelClass.getGenericSuperclass();
		}
		catch (ClassCastException ex) {
			throw new RuntimeException("BaseModel classes must declare a generic type: " + modelClass, ex);
		}

		try {
			return (Class<T>) genericSuperclass.getActualTypeArguments()[0];
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			throw new RuntimeException("BaseModel classes must declare a generic type: " + modelClass, ex);
		}
	}

	public abstract void validateParameters(T parameters);

	@Override
	public RealizedPipeline createPipeline(BoundParameters bound, OutputOptions outputOptions, ExecutionContext context) {
		
		// Binding must come first because validation and pipeline creation both work on the bound
		// object; validateParameters can throw before any pipeline is built.
		T parameters = parameterSet.bindToObject(bound).getBoundToObject();
		validateParameters(parameters);
		return createPipeline(parameters, outputOptions, context);
	}
	
	protected abstract RealizedPipeline createPipeline(T parameters, OutputOptions outputOptions, ExecutionContext context);

	protected void appendOutputOptions(RealizedPipelineBuilder builder, OutputOptions outputOptions) {
		// An empty set of options adds no steps.
		if (outputOptions.hasNone()) {
			return;
		}
		
		if (outputOptions.hasAggregations()) {
			// Aggregation is appended before sorting, so the sort orders the aggregated rows.
			builder.addLast(builder.aggregateStep("output-aggregation", outputOptions.getAggregateFunctions(), outputOptions.getGroups()));
		}
		if (!SortBy.NONE.equals(outputOptions.getSortBy())) {
			builder.addLast(builder.sortStep("output-sort", outputOptions.getSortBy()));
		}
	}

	@Override
	public JavaParameterSet<T> getParameterSet() {
		return parameterSet;
	}
}
