/*
 * Finds the most frequent value of an expression within a group. Each realized instance counts
 * evaluated values in a HashMap keyed by value. apply adds one per tuple, combineAccumulators sums
 * the counts of two partial maps, and processAccumulator returns the key with the highest count.
 * Any input type is accepted. The result is the nullable form of the expressed type, since an
 * empty group yields null.
 */
package nz.org.telbero.engine.agg.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.agg.RealizedAggregateFunction;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.rl.ast.Expression;

public class Mode extends BaseAggregateFunction<Map<Object,Integer>,Object> {

	public static final String ID = "mode";
	
	/**
	 * Holds the realize arguments. Their expression feeds apply, and their input and result types
	 * are reported back unchanged.
	 */
	public class RealizedMode implements RealizedAggregateFunction<Map<Object, Integer>> {

		private final RealizeArgs<Object> args;

		public RealizedMode(RealizeArgs<Object> args) {
			this.args = args;
		}		
		public Struct getInputType() {
			return args.inputType;
		}
		@Override
		public Type getResultType() {
			return args.resultType;
		}
		public AggregateFunction getFunction() {
			return Mode.this;
		}
		@Override
		public Map<Object, Integer> newAccumulator() {
			return Maps.newHashMap();
		}
		@Override
		public Object processAccumulator(Map<Object, Integer> accumulator) {
			// Scan for the max value in the accumulator. If there
			// are multiple entries with the same max value, we don't
			// care which one we choose.
			Object mostPopular = null;
			// Starting below any real count makes the first entry the candidate. The strict
			// comparison then keeps the first of tied entries in HashMap iteration order, and an
			// empty map returns null.
			int occurrences = -1;
			for (Map.Entry<Object, Integer> entry : accumulator.entrySet()) {
				if (entry.getValue() > occurrences) {
					mostPopular = entry.getKey();
					occurrences = entry.getValue();
				}
			}
			return mostPopular;
		}
		@Override
		public Map<Object, Integer> combineAccumulators(Map<Object, Integer> lhs, Map<Object, Integer> rhs) {
			// Builds a fresh map rather than changing either input: for lhs {a=2} and rhs {a=1,
			// b=4} the result is {a=3, b=4}.
			Sets.SetView<Object> combinedValues = Sets.union(lhs.keySet(), rhs.keySet());
			Map<Object, Integer> combined = Maps.newHashMapWithExpectedSize(combinedValues.size());
			for(Object value : combinedValues) {
				combined.put(value, lhs.getOrDefault(value, 0) + rhs.getOrDefault(value, 0));
			}
			return combined;
		}		
		@Override
		public void apply(Map<Object, Integer> accumulator, Tuple tuple) {
			Object rawResult = this.args.expression.evaluate(tuple);
			// A null result is counted like any other value, since HashMap accepts a null key.
			accumulator.merge(rawResult, 1, (v1, v2) -> v1 + v2);
		}

	}
	
	public Mode() {
			super(ID);
	}
	public Mode(String newAlias, List<Expression> newArguments) {
		super(newAlias, newArguments);
	}
	
	@Override
	protected ResultOrProblems<Object> validateArguments(Struct inputType, List<Expression> argsToValidate,
			ExpressionRealizer expressionRealizer) {
		// no args to validate
		return ResultOrProblems.of(new Object());
	}	
	
	@Override
	protected Set<Type> getSupportedInputTypes() {
		return ALL_TYPES;
	}

	@Override
	protected ResultOrProblems<? extends Type> getResultTypeFor(Type expressedType, Object validatedArgs) {
		// TODO: to support multiple modes, we could modify getResultTypeFor
		// and realize() to accept a number of modes to return
		return ResultOrProblems.of(Nullable.of(expressedType));
	}

	@Override
	protected ResultOrProblems<RealizedAggregateFunction<?>> realize(RealizeArgs<Object> args) {
		return ResultOrProblems.of(new RealizedMode(args));
	}

	@Override
	public AggregateFunction clone(String newAlias, List<Expression> newArguments) {
		return new Mode(newAlias, newArguments);
	}
	@Override
	public String getId() {
		return ID;
	}

}
