package nz.org.telbero.engine.agg.impl;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.rl.ast.Expression;

/**
 * Calculates the mean and standard deviation of an expression (and
 * ignores nulls). Standard deviation is calculated as the root of the
 * sum of squared differences from the mean, divided by n - 1.
 * <p/>
 * <code>sqrt(((x-mean)squared + ... + (x-mean)squared) / (n-1))</code>
 * for each value x in the result-set.
 * <br/>
 * Calculation relies on keeping all input in memory. 
 */
public class StandardDeviation extends NumberSetAggregateFunction<Object> {

	public static final String ID = "stddev";	
	
	/**
	 * The exponent passed to Math.pow to square each difference from the mean.
	 */
	public static final int SQUARED = 2; 
	
	/**
	 * Dividing by n - 1 needs at least two values to avoid dividing by zero. Smaller groups yield
	 * null.
	 */
	public static final int MIN_VALUES_REQUIRED = 2;
	
	@Override
	protected Function<List<Number>,Object> getProcessor(RealizeArgs<Object> args) {
	
		// Nullable is stripped because Tuple.ofValues needs the struct itself. The whole result
		// can still be null.
		final Struct resultType = Nullable.strip(args.resultType).asStruct();
		return (numbers) -> {
			if(numbers.size() < MIN_VALUES_REQUIRED) {
				return null;	
			}
		
			double total = 0D;
			for(Number value : numbers) {
				// Every value is summed as a double whatever its input type, so Long and
				// BigDecimal values are converted first.
				total += value.doubleValue();			
			}
			double mean = total / numbers.size();
		
			double sum = 0D;
			for(Number value : numbers) {
				sum += Math.pow(value.doubleValue() - mean, SQUARED);				
			}
			// Example: values 2, 4, 6 give a mean of 4 and squared differences 4 + 0 + 4 = 8. Then
			// 8 / 2 = 4, so stddev is 2.
			double stddev = Math.sqrt(sum / (numbers.size()-1));
			// Value order must match the mean, stddev member order declared in getResultTypeFor.
			return Tuple.ofValues(resultType, new Object[] { mean, stddev });
		};
	}
			
	public StandardDeviation() {
		super(ID, Collections.emptyList());
	}

	public StandardDeviation(String newAlias, List<Expression> newArguments) {
		super(newAlias, newArguments);
	}

	
	@Override
	public AggregateFunction clone(String newAlias, List<Expression> newArguments) {
		return new StandardDeviation(newAlias, newArguments);
	}

	@Override
	protected ResultOrProblems<Type> getResultTypeFor(Type valueType, Object v) {
		return ResultOrProblems.of(Nullable.of(Struct.of(
				"mean", Types.FLOATING,
				"stddev", Types.FLOATING)));
	}
	
	@Override
	protected ResultOrProblems<Object> validateArguments(Struct inputType, List<Expression> argsToValidate,
			ExpressionRealizer expressionRealizer) {
		// no args to validate
		return ResultOrProblems.of(new Object());
	}	
	
	
	
	@Override
	public String getId() {
		return ID;
	}

}
