package nz.org.telbero.engine.model;

import java.util.List;

import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.sort.SortBy;
import nz.org.telbero.rl.ast.StructDeclaration;

/**
 * How a model's output is aggregated and sorted before it is saved.
 */
public interface OutputOptions {

	/**
	 * Whether the output is aggregated, by the {@link #getGroups() groups} with the
	 * {@link #getAggregateFunctions() functions}.
	 */
	boolean hasAggregations();

	/**
	 * Whether the output is left as it is.
	 */
	boolean hasNone();

	List<AggregateFunction> getAggregateFunctions();

	List<StructDeclaration> getGroups();

	SortBy getSortBy();
}
