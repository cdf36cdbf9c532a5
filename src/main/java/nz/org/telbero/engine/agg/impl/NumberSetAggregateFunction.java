/*
 * Base for numeric aggregates that keep every input value in a list until the group is finished.
 * realize asks the subclass for a processor built from the realize arguments. It wraps that
 * processor, with this function and the arguments, in a RealizedNumberSetAggregateFunction. Input
 * is limited to the number types.
 */
package nz.org.telbero.engine.agg.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.agg.RealizedAggregateFunction;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.rl.ast.Expression;

/**
 * Abstract function for aggregates that require sorting or keeping all numbers for runtime processing.
 */
public abstract class NumberSetAggregateFunction<V> extends BaseAggregateFunction<ArrayList<Number>, V> {

	/**
	 * Only presizes each new accumulator list; the list still grows past this.
	 */
	public static final int ACCUMULATOR_INITIAL_CAPACITY = 1000; 			 
	
	public NumberSetAggregateFunction(String alias) {
		super(alias);
	}

	public NumberSetAggregateFunction(String alias, List<Expression> arguments) {
		super(alias, arguments);
	}

	protected abstract Function<List<Number>,Object> getProcessor(RealizeArgs<V> args);
	
	
	@Override
	protected ResultOrProblems<RealizedAggregateFunction<?>> realize(RealizeArgs<V> args) {
		return ResultOrProblems.of(new RealizedNumberSetAggregateFunction(args, this, getProcessor(args)));
	}


	@Override
	protected Set<Type> getSupportedInputTypes() {
		return NUMBER_TYPES;
	}
	
}
