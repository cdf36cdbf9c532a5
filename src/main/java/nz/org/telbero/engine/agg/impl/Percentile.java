/*
 * Computes one or more percentiles of a numeric expression. The first argument is the value to
 * aggregate. Each further argument must evaluate without a tuple to a number, truncated to an int
 * between 1 and 99. The result is one nullable value or a struct of them, and the processor sorts
 * the collected numbers and picks one by rank.
 */
package nz.org.telbero.engine.agg.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.rl.ast.Expression;

/**
 * A number of predefined percentiles/quartiles/deciles could be added. 
 */
public class Percentile extends NumberSetAggregateFunction<List<Integer>>  {

	public Percentile() {
		super("percentile");
	}

	public Percentile(String alias, List<Expression> arguments) {
		super(alias, arguments);
	}
	
	@Override
	public String getId() {
		return "percentile";
	}

	@Override
	public int getMaxArguments() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	public int getMinArguments() {
		// minimum of percentage plus 1 numeric argument
		return 2;
	}
	
	@Override
	public AggregateFunction clone(String newAlias, List<Expression> newArguments) {
		return new Percentile(newAlias, newArguments);
	}

	
	@Override
	protected ResultOrProblems<? extends Type> getResultTypeFor(Type internalType, List<Integer> percentiles) {
		if(percentiles.size() <= 1) {
			return ResultOrProblems.of(Nullable.of(internalType));
		}
		
		// Several percentiles give a struct whose member names are zero-padded to two digits, so 5
		// becomes P05 and 50 becomes P50.
		Struct.StructBuilder sb = Struct.builder();
		for(Number percentile : percentiles) {
			sb.add(String.format("P%02d",percentile) , Nullable.of(internalType));
		}
		return sb.buildOr();
	}
	
	@Override
	protected ResultOrProblems<List<Integer>> validateArguments(Struct inputType, List<Expression> arguments,
			ExpressionRealizer expressionRealizer) {
		
		// Drops the first argument, the value being aggregated, so only percentile arguments are
		// checked.
		arguments = arguments.subList(1, arguments.size());		
		if (arguments.isEmpty()) {
			return ResultOrProblems.error("At least one percentile must be supplied");
		}
		
		List<Integer> percentiles = new ArrayList<>();
		for(Expression pe : arguments) {
			ResultOrProblems<RealizedExpression> percentileExpr = expressionRealizer.realize(inputType, pe);
			if(percentileExpr.hasErrors()) {
				return ResultOrProblems.failed(
						percentileExpr.composeProblems("Percentile expression '%s' is not valid. Must yield numeric value", pe.toSource()));
			}
		 
			Number percentile;
			try {
				// Evaluated once here, with no tuple. A result that is not a Number fails the cast
				// and is reported by the same catch.
				percentile = (Number)percentileExpr.get().evaluate(null);
			}
			catch(Exception e) {
				// if the expression references any attributes, we get exception
				return ResultOrProblems.error("Percentile expression '%s' is not valid. Must yield numeric value", pe.toSource());
			}
			if(percentile == null) {
				return ResultOrProblems.error("Percentile expression '%s' is not valid. Must yield numeric value", pe.toSource());
			}
			
			// Truncates toward zero, so 50.7 is kept as 50 and 0.5 becomes 0, which the range
			// check rejects.
			int percentileInt = percentile.intValue();
			if(percentileInt <= 0 || percentileInt >= 100) {
				return ResultOrProblems.error("Percentile '%s' must be > 0 and < 100",percentile);
			}
			percentiles.add(percentileInt);
		}
		
		return ResultOrProblems.of(percentiles);
	}
	
	
	@Override
	protected Function<List<Number>, Object> getProcessor(RealizeArgs<List<Integer>> args) {
		// Sorts the accumulator list in place, which requires the collected numbers to be mutually
		// Comparable.
		return (numbers) -> { 
			
			// ascending sort
			numbers.sort((l,r) -> ((Comparable)l).compareTo(r));  
			
            List<Integer> percentiles = args.validatedArgs;
            Object[] results = new Object[percentiles.size()];
            for(int i=0;i<percentiles.size();i++) {
            	int percentile = percentiles.get(i);
            	// Rank by truncated division. Because percentiles are below 100 the index stays
            	// below the list size: 50 of 5 values gives index 2, the middle one, and 99 of 1
            	// value gives index 0.
            	int index = (percentile * numbers.size()) / 100;
            	// an empty group has no value at any rank
            	results[i] = numbers.isEmpty() ? null : numbers.get(index);            	
            }
            
            // A single percentile returns the bare value, matching the non-struct result type.
            if(percentiles.size() == 1) {
            	return results[0];
            }
            
            return Tuple.ofValues(args.resultType.asStruct(), results);            
		};
	}
	
}
