/*
 * Immutable value that carries the sort, projection, restriction, aggregate functions and groups
 * to apply to a model's output. Lombok generates the getters and value-based equals/hashCode, and
 * hasNone relies on these to compare against the shared NONE instance.
 */
package nz.org.telbero.engine.model;

import java.util.Collections;
import java.util.List;

import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.projection.Projection;
import nz.org.telbero.engine.restriction.Restriction;
import nz.org.telbero.engine.sort.SortBy;
import nz.org.telbero.rl.ast.StructDeclaration;

@lombok.Getter
@lombok.EqualsAndHashCode
public class DefaultOutputOptions implements OutputOptions {

	@Override
	public boolean hasAggregations() {
		// True if either list is non-empty; both lists must be non-null.
		return !aggregateFunctions.isEmpty() || !groups.isEmpty();
	}

	@Override
	public boolean hasNone() {
		// Because equality is by value, any instance built from the same empty components as NONE
		// also counts as none.
		return this.equals(NONE);
	}

	/**
	 * The empty output options.
	 */
	public static final OutputOptions NONE = new DefaultOutputOptions(
			SortBy.NONE, Projection.IDENTITY, Restriction.NONE,
			Collections.<AggregateFunction>emptyList(), Collections.<StructDeclaration>emptyList());
	
	@ParameterField
	private final SortBy sortBy;
	
	@ParameterField
	private final Projection select;
	
	@ParameterField
	private final Restriction where;
	
	@ParameterField
	private final List<AggregateFunction> aggregateFunctions;
	
	@ParameterField
	private final List<StructDeclaration> groups;
	
	/**
	 * The lists are stored as given, without copying.
	 */
	public DefaultOutputOptions(SortBy sortBy, Projection select, Restriction where, List<AggregateFunction> aggregateFunctions, List<StructDeclaration> groups) {
		super();
		this.sortBy = sortBy;
		this.select = select;
		this.where = where;
		this.aggregateFunctions = aggregateFunctions;
		this.groups = groups;
	}

}
