package nz.org.telbero.engine.agg;

import com.google.common.collect.Range;

import java.util.List;
import java.util.stream.Collectors;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.agg.Accumulator;
import nz.org.telbero.engine.rl.agg.AggregationFunction;
import nz.org.telbero.engine.rl.agg.RealizedAggregateExpression;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * An {@link AggregateFunction} of the engine's registry as an {@link AggregationFunction}, so that it can be called
 * by its id where rows are aggregated, such as in the select of {@code group}.  The call's arguments, in order, are
 * the aggregate's arguments.
 */
public class AggregateFunctionAdapter implements AggregationFunction {

	private final AggregateFunction function;

	public AggregateFunctionAdapter(AggregateFunction function) {
		this.function = function;
	}

	/**
	 * Each of the aggregates as a function of a project, under its id.
	 */
	public static List<IdentifiedFunction> functions(AggregateFunctions aggregates) {
		return aggregates.getAll().stream().map(f -> AggregationFunction.asFunction(new AggregateFunctionAdapter(f))
				.builtin(f.getId(), IdentifiedFunction.Category.MATHS)).collect(Collectors.toList());
	}

	@Override
	public ResultOrProblems<RealizedAggregateExpression> realize(RealizationContext context, Type inputType,
			FunctionCall functionCall) {
		List<Expression> arguments = functionCall.getArguments().stream().map(FunctionCall.Argument::getExpression)
				.collect(Collectors.toList());
		int min = function.getMinArguments();
		int max = function.getMaxArguments();
		if (arguments.size() < min || arguments.size() > max) {
			return ResultOrProblems.failed(min == max ? ArgsProblems.get().wrongNumber(min, arguments.size())
					: ArgsProblems.get().wrongNumber(max == Integer.MAX_VALUE ? Range.atLeast(min) : Range.closed(min, max),
							arguments.size()));
		}
		return function.clone(function.getId(), arguments)
				.realize(inputType.find(Struct.class).orElse(Struct.EMPTY_STRUCT), context.getExpressionRealizer())
				.map(realized -> RealizedAggregateExpression.create(inputType, realized.getResultType(), functionCall,
						() -> new Adapted<>(realized)));
	}

	@Override
	public String toString() {
		return function.getId();
	}

	/**
	 * The accumulator of a realized aggregate, held here rather than by the aggregate.
	 */
	private static class Adapted<T> implements Accumulator {

		private final RealizedAggregateFunction<T> realized;
		private T accumulator;
		private boolean empty = true;

		Adapted(RealizedAggregateFunction<T> realized) {
			this.realized = realized;
			this.accumulator = realized.newAccumulator();
		}

		@Override
		public void accumulate(Object input) {
			realized.apply(accumulator, (Tuple) input);
			empty = false;
		}

		@Override
		@SuppressWarnings("unchecked")
		public Accumulator combine(Accumulator other) {
			Adapted<T> rhs = (Adapted<T>) other;
			accumulator = realized.combineAccumulators(accumulator, rhs.accumulator);
			empty = empty && rhs.empty;
			return this;
		}

		@Override
		public Object process() {
			return realized.processAccumulator(accumulator);
		}

		@Override
		public boolean isEmpty() {
			return empty;
		}
	}
}
