package nz.org.telbero.engine.agg.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.agg.RealizedAggregateFunction;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.rl.ast.Expression;

/**
 * Base for aggregates that fold values pairwise with one operator per Java number class (Long,
 * Double, BigDecimal), keeping a running value and a count.
 */
public abstract class SimpleMathsAggregateFunction extends BaseAggregateFunction<SimpleMathsAggregateFunction.NumberAccum<?>,Object> {
	
	public SimpleMathsAggregateFunction(String alias) {
		super(alias);
	}
	
	public SimpleMathsAggregateFunction(String newAlias, List<Expression> newArguments) {
		super(newAlias, newArguments);
	}

	@SuppressWarnings("all")
	class NumberAccum<T extends Number> {
		T value = null;
		long counter;
	}
	
	/**
	 * How this works:
	 * An accumulator starts out empty (i.e. null)
	 * When we add a value to an accumulator: 
	 * <ul>
	 * <li> the value is automatically assigned as the accumulator value if there is no current value</li>
	 * <li> the value is combined with the existing value using the operator if the accumulator has a value</li>
	 * </ul>
	 * When we combine two accumulators:
	 * <ul>
	 * <li> the non-empty accumulator is returned</li>
	 * <li> the two accumulators are combined like the value case, if both accumulators have values.</li>
	 * </ul>
	 * And finally...
	 * When we process an accumulator:
	 * <ul>
	 * <li>the processor is applied to the accumulator.</li>
	 * </ul>
	 */
	protected final class Impl<T extends Number> implements RealizedAggregateFunction<NumberAccum<T>> {
	
		final RealizeArgs<?> args;
		final BinaryOperator<T> operator;
		final Function<NumberAccum<?>,?> processor;
		
		public AggregateFunction getFunction() {
			return SimpleMathsAggregateFunction.this;
		}

		@Override
		public NumberAccum<T> combineAccumulators(NumberAccum<T> lhs, NumberAccum<T> rhs) {
			// An empty side is not copied, so the returned accumulator can be the same object as
			// one of the inputs.
			if(lhs.value == null) {
				return rhs;
			}
			if(rhs.value == null) {
				return lhs;
			}
			
			// Neither input is modified. The counters are added so subclasses can use the total
			// count.
			NumberAccum<T> newAccum = new NumberAccum<>();
			newAccum.value = this.operator.apply(lhs.value, rhs.value);
			newAccum.counter = lhs.counter + rhs.counter;
			return newAccum;
		}

		@Override
		public Object processAccumulator(NumberAccum<T> accumulator) {
			return processor.apply(accumulator);
		}

		@Override
		public NumberAccum<T> newAccumulator() {
			return new NumberAccum<>();
		}

		@Override
		public void apply(NumberAccum<T> accumulator, Tuple tuple) {
			Object rawResult = this.args.expression.evaluate(tuple);
			// Null results are skipped entirely and do not increment the counter.
			if (rawResult != null) {
				accumulator.counter++;
				if (accumulator.value == null) {
					// The first value is stored directly, so the operator never receives null. The
					// unchecked cast relies on the expression's Java type matching T.
					accumulator.value = (T)rawResult;
				} else {
					accumulator.value = operator.apply(accumulator.value, (T)rawResult);
				}
			}
		}

		public Struct getInputType() {
			return this.args.inputType;
		}

		@Override
		public Type getResultType() {
			return this.args.resultType;
		}

		public Impl(RealizeArgs<?> args, BinaryOperator<T> operator, Function<NumberAccum<?>,?> processor) {
			this.args = args;
			this.operator = operator;
			this.processor = processor;
		}
	};
	
	@SuppressWarnings("unchecked")
	@Override
	protected final ResultOrProblems<RealizedAggregateFunction<?>> realize(RealizeArgs<Object> args) {
		
		// The operator is chosen from the Java class of the input type after Nullable is
		// unwrapped.
		Class<?> javaType = args.expressedInputType.getUnwrappedType().internalType(); 
		// should never occur
		if(!Number.class.isAssignableFrom(javaType)) {
			return ResultOrProblems.error("%s can not be applied to %s (%s) - not a number type",
					getId(),
					args.expressedInputType,
					javaType);
		}
				
		Class<? extends Number> numberType = (Class<? extends Number>)javaType;
		BinaryOperator op = operatorFor(numberType);
		Function<NumberAccum<?>,Number> processor = processorFor(javaType);
		return ResultOrProblems.of(new Impl(args,op, processor));
	}
	
	/**
	 * By default the folded value is returned unchanged, so an empty accumulator gives null.
	 * Subclasses may override this to use counter.
	 */
	protected Function<NumberAccum<?>,Number> processorFor(Class<?> javaType) {
		return (NumberAccum<?> accum) -> {
			return accum.value;
		};
	}

	/**
	 * Only Double, Long and BigDecimal are mapped. Any other Number class throws here at
	 * realization time.
	 */
	protected <T extends Number> BinaryOperator<T> operatorFor(Class<T> javaType) {
		
		if(javaType == Double.class) {
			return (BinaryOperator<T>)(BinaryOperator)doubleOperator();
		}
		else if(javaType == Long.class) {
			return (BinaryOperator<T>)(BinaryOperator)longOperator();
		}
		else if(javaType == BigDecimal.class) {
			return (BinaryOperator<T>)(BinaryOperator)decimalOperator();
		}
		
		// not expecting this
		throw new RuntimeException("unexpected class - " + javaType);
	}
	
	protected abstract BinaryOperator<Long> longOperator();
	protected abstract BinaryOperator<Double> doubleOperator();
	protected abstract BinaryOperator<BigDecimal> decimalOperator();

	@Override
	protected ResultOrProblems<Type> getResultTypeFor(Type internalType, Object validationResult) {
		// Unwrapped and then rewrapped in Nullable, because the result is null when every input is
		// null.
		return ResultOrProblems.of(Nullable.of(internalType.getUnwrappedType()));
	}

	
	@Override
	protected final Set<Type> getSupportedInputTypes() {
		return NUMBER_TYPES;
	}
	
	
	@Override
	protected ResultOrProblems<Object> validateArguments(Struct inputType, List<Expression> argsToValidate,
			ExpressionRealizer expressionRealizer) {
		// no args to validate
		return ResultOrProblems.of(new Object());
	}	

}
