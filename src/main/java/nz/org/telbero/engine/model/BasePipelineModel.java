package nz.org.telbero.engine.model;

import java.util.Optional;

import nz.org.telbero.engine.bind.IncludeParameters;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.rl.ast.Expression;

/**
 * Base for pipeline models. T must extend Parameters, so every model binds filter, function and
 * the aggregation fields.
 */
public abstract class BasePipelineModel<T extends BasePipelineModel.Parameters> extends JavaModel<T> {

	
	public static abstract class Parameters {
		

		public Optional<Expression> getFilter() {
			return filter;
		}

		public void setFilter(Optional<Expression> filter) {
			this.filter = filter;
		}

		/**
		 * An optional expression to apply to filter the output of any model.
		 */
		@ParameterField
		private Optional<Expression> filter = Optional.empty();

		@ParameterField
		private IdentifiedFunction function;

		public IdentifiedFunction getFunction() {
			return function;
		}

		public void setFunction(IdentifiedFunction function) {
			this.function = function;
		}
		
		/**
		 * Starts as an empty instance, so getAggregateParameters is non-null even when no
		 * aggregation parameter is bound.
		 */
		@IncludeParameters
		private AggregateParameters aggregateParameters = new AggregateParameters();


		public AggregateParameters getAggregateParameters() {
			return aggregateParameters;
		}


		public void setAggregateParameters(AggregateParameters aggregateParameters) {
			this.aggregateParameters = aggregateParameters;
		}
		
	}
	
	
	/**
	 * Key used when exporting outputs.
	 */
	public static final String OUTPUT_KEY = "output";

	public static final String ASSET_KEY = "asset";
	/**
	 * Key used when exporting a discrete or continuous hazard.
	 */
	public static final String HAZARD_OUTPUT_KEY = "hazard";
	
	/**
	 * Key used when exporting a resource/location. 
	 */
	public static final String RESOURCE_OUTPUT_KEY = "resource";
	
	/**
	 * Key used when exporting the geometry
	 */
	public static final String OUTPUT_GEOMETRY_KEY = "the_geom";

	public static final String AGGREGATION_KEY = "agg";

}
