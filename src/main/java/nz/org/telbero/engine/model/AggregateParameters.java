/*
 * Holds the aggregation settings that are bound onto a model's parameters, and turns them into
 * aggregate functions for an output expression. doAggregation decides whether any aggregation
 * applies, either a complete aggregation or a grouped one. createAggregators realizes the output
 * expression against a struct only to learn its result type. It then clones each function
 * prototype once per numeric struct member, or once for the whole expression. The
 * aggregation-layer fields describe an extra relation to join with, and
 * getAggregationLayerJoinType picks a left-outer or inner join from a single flag.
 */
package nz.org.telbero.engine.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.agg.AggregateFunctionPrototype;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.join.JoinType;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.PropertyAccess;
import nz.org.telbero.rl.ast.StructDeclaration;

public class AggregateParameters {

	/**
	 * Grouping expressions; the default is an empty list, so grouped aggregation only happens once
	 * at least one expression is set.
	 */
	@ParameterField
	private List<StructDeclaration> aggregateByExpression = Collections.emptyList();
	
	/**
	 * The field has no initializer and relies on binding to supply the "sum" default, so it must
	 * be bound or set before createAggregators iterates it.
	 */
	@ParameterField(defaultValue = "sum")
	private List<AggregateFunctionPrototype> aggregateFunction;
	
	/**
	 * Boxed value that doAggregation unboxes, so it must not be set to null.
	 */
	@ParameterField
	private Boolean aggregateCompletely = Boolean.FALSE;
	
	
	/**
	 * Set this parameter to apply aggregation
	 */
	@ParameterField
	Optional<Relation> aggregationLayer = Optional.empty();

	/**
	 * Should the aggregation layer be output with the results?
	 */
	@ParameterField
	boolean includeAggregationLayerInOutput;
	
	/**
	 * If this field is true, a left-outer join is applied to join the input layer with the aggregation layer.
	 * Otherwise (the default), an inner join is applied instead.
	 */
	@ParameterField
	boolean includeAssetsWithoutAggregationFeature = false;

	/**
	 * Optional join condition between the input and the aggregation layer; empty unless supplied.
	 */
	@ParameterField
	Optional<Expression> aggregationLayerJoinCondition = Optional.empty();

	/**
	 * If {@link #isIncludeAssetsWithoutAggregationFeature()} is TRUE, then use a left-outer join
	 * when merging the aggregation-layer with the assets.  Otherwise use an inner join.
	 */
	public JoinType getAggregationLayerJoinType() {
		return isIncludeAssetsWithoutAggregationFeature() ? JoinType.LEFT_OUTER : JoinType.INNER;
	}


	/**
	 * Builds one aggregator per prototype for each numeric member of a struct result, or one per
	 * prototype otherwise. For example, an output struct {loss: numeric, name: text} with
	 * prototypes sum and max gives aliases loss_sum and loss_max, each reading the loss member.
	 */
	public List<AggregateFunction> createAggregators(BindingContext context, Struct struct, PropertyAccess outputExpression, ExpressionRealizer expressionRealizer) {
		List<AggregateFunction> aggregators = new ArrayList<>();
		
		// realize the expression once so we can find out what fields are present in the struct
		ResultOrProblems<RealizedExpression> outputRealized = expressionRealizer.realize(struct, outputExpression);
		// The realized expression is used only to inspect the result type; the aggregators
		// themselves are given the unrealized expression.
		Type outputType = Nullable.strip(outputRealized.get().getResultType());
		if (outputType.getUnwrappedType() instanceof Struct) {
			Struct outputStruct = (Struct) outputType.getUnwrappedType();
			// if it's a struct, we aggregate each numeric member
			for (Struct.StructMember member : outputStruct.getMembers()) {
				
				// Non-numeric members are skipped, so a struct with no numeric members yields an
				// empty list.
				if (!member.getType().isNumeric()) {
					continue;
				}
				String toAggregate = member.getKey();
				
				for (AggregateFunctionPrototype constructor : getAggregateFunction()) {
					// Prefixing the member key keeps aliases distinct across members, e.g. "loss"
					// + "_" + "sum" gives "loss_sum".
					String alias = toAggregate + "_" + constructor.getAlias();
					// The single argument extends the output property access with the member key,
					// so each aggregator reads just that member.
					aggregators.add(constructor.clone(alias, Collections.singletonList(outputExpression.and(toAggregate))));
				}
			}
		}
		else {
			// A non-struct result is aggregated as a whole, and each prototype keeps its own
			// alias.
			for (AggregateFunctionPrototype constructor : getAggregateFunction()) {
				aggregators.add(constructor.clone(constructor.getAlias(), Collections.singletonList(outputExpression)));		
			}
		}
		
		return aggregators;
	}
	
	/**
	 * Whether any aggregation is to be done
	 */
	public boolean doAggregation() {
		
		// The aggregation layer plays no part here; only the complete flag or a non-empty grouping
		// list turns aggregation on.
		return aggregateCompletely	
				|| aggregateByExpression.size() > 0;
	}


	public List<StructDeclaration> getAggregateByExpression() {
		return aggregateByExpression;
	}


	public void setAggregateByExpression(List<StructDeclaration> aggregateByExpression) {
		this.aggregateByExpression = aggregateByExpression;
	}


	public List<AggregateFunctionPrototype> getAggregateFunction() {
		return aggregateFunction;
	}


	public void setAggregateFunction(List<AggregateFunctionPrototype> aggregateFunction) {
		this.aggregateFunction = aggregateFunction;
	}

	public Boolean getAggregateCompletely() {
		return aggregateCompletely;
	}


	public void setAggregateCompletely(Boolean aggregateCompletely) {
		this.aggregateCompletely = aggregateCompletely;
	}


	public Optional<Relation> getAggregationLayer() {
		return aggregationLayer;
	}


	public void setAggregationLayer(Optional<Relation> aggregationLayer) {
		this.aggregationLayer = aggregationLayer;
	}


	public boolean isIncludeAggregationLayerInOutput() {
		return includeAggregationLayerInOutput;
	}


	public void setIncludeAggregationLayerInOutput(boolean includeAggregationLayerInOutput) {
		this.includeAggregationLayerInOutput = includeAggregationLayerInOutput;
	}


	public boolean isIncludeAssetsWithoutAggregationFeature() {
		return includeAssetsWithoutAggregationFeature;
	}


	public void setIncludeAssetsWithoutAggregationFeature(boolean includeAssetsWithoutAggregationFeature) {
		this.includeAssetsWithoutAggregationFeature = includeAssetsWithoutAggregationFeature;
	}


	public Optional<Expression> getAggregationLayerJoinCondition() {
		return aggregationLayerJoinCondition;
	}


	public void setAggregationLayerJoinCondition(Optional<Expression> aggregationLayerJoinCondition) {
		this.aggregationLayerJoinCondition = aggregationLayerJoinCondition;
	}
	

}
