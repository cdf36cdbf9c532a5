package nz.org.telbero.engine.agg;

import java.util.Arrays;
import java.util.List;

import nz.org.telbero.engine.Identified;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.rl.ast.Expression;

/**
 * A function that aggregates many tuples in to a single value.
 */
public interface AggregateFunction extends Identified {

	/**
	 * Get the alias for this aggregate
	 */
	public String getAlias();
			
	public List<Expression> getArguments();
		
	/**
	 * Get the minimum number of arguments expected for this aggregate function
	 */
	public int getMinArguments();
	
	/**
	 * Get the max number of arguments expected for this aggregate function
	 */
	public int getMaxArguments();
	
	/**
	 * Create a new copy of this AggregateFunction with the same setting, 
	 * except for the new alias and arguments.
	 */
	public AggregateFunction clone(String alias, List<Expression> arguments);
	
	/**
	 * Varargs form of clone. The list comes from Arrays.asList, so it is fixed-size and writes
	 * through to the array passed in.
	 */
	public default AggregateFunction clone(String alias, Expression ...arguments) {
		return clone(alias, Arrays.asList(arguments));
	}	
	
	/**
	 * These shortcuts delegate to clone and keep whichever of alias or arguments is not being
	 * replaced.
	 */
	public default AggregateFunction withAlias(String alias) {
		return clone(alias, getArguments());
	}
	
	public default AggregateFunction withArguments(List<Expression> arguments) {
		return clone(getAlias(), arguments);
	}
	
	public default AggregateFunction withArguments(Expression ...arguments) {
		return clone(getAlias(), Arrays.asList(arguments));
	}

    /**
     * Realize this function against the given input type.
     * 
     * @param inputType descriptor of tuples that will be aggregated
     * 
     * @return the realized function or the problems encountered
     */
	public ResultOrProblems<RealizedAggregateFunction<?>> realize(Struct inputType, ExpressionRealizer realize);
}
