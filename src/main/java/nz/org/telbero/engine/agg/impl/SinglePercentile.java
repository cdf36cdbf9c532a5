package nz.org.telbero.engine.agg.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.rl.ast.Constant;
import nz.org.telbero.rl.ast.Expression;

/**
 * Defines a single percentile. 
 */
public class SinglePercentile extends Percentile {

	/**
	 * This fixed percentile is supplied as the second argument when validating.
	 */
	private Constant constant;
	private String id;

	/**
	 * The alias also serves as the id returned by getId.
	 */
	public SinglePercentile(String alias, int percentageAsInteger) {
		super(alias, Collections.emptyList());
		this.id = alias;
		constant = Constant.integer(percentageAsInteger);
	}

	public SinglePercentile(String id, String newAlias, Constant percentile, List<Expression> newArguments) {
		super(newAlias, newArguments);
		this.id = id;
		this.constant = percentile;
	}

	@Override
	public AggregateFunction clone(String newAlias, Expression... newArguments) {
		return new SinglePercentile(id,newAlias,this.constant,Arrays.asList(newArguments));
	}
	
	@Override
	public AggregateFunction clone(String newAlias, List<Expression> newArguments) {
		// Carries the same constant over, so the clone computes the same percentile.
		return new SinglePercentile(id,newAlias,this.constant,newArguments);
	}	
	
	@Override
	public int getMinArguments() {
		// Exactly one argument, the value expression. The percentile comes from the constant.
		return 1;
	}
	
	@Override
	public int getMaxArguments() {
		return 1;
	}

	/**
	 * This class hacks some of the behaviour of percentile
	 * so we can use it as a single instance. The supplied expression
	 * is combined with the fixed percentile constant to give the
	 * arguments expected by percentile
	 */
	@Override
	protected ResultOrProblems<List<Integer>> validateArguments(Struct inputType, List<Expression> arguments,
			ExpressionRealizer expressionRealizer) {
		
		// Order matters: the base class drops the first argument and treats the rest as
		// percentiles, so the value expression has to come first.
		List<Expression> doctored = Arrays.asList(arguments.get(0),this.constant);
		return super.validateArguments(inputType, doctored, expressionRealizer);	
	}
	
	/** Make this a single value of the base type */
	@Override
	protected ResultOrProblems<? extends Type> getResultTypeFor(Type internalType, List<Integer> percentiles) {
		ResultOrProblems<? extends Type> structResult = super.getResultTypeFor(internalType, percentiles);
		return structResult.map(struct -> struct.asStruct().getMembers().get(0).getType());
	}
	
	
	@Override
	protected Function<List<Number>, Object> getProcessor(RealizeArgs<List<Integer>> args) {
		return super.getProcessor(args);
	}

	@Override
	public String getId() {
		return id;
	}
	
}
