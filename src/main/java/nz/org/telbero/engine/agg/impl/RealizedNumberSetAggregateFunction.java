/*
 * Runtime half of the number-set aggregates. apply appends each non-null number from the
 * expression to an ArrayList, and combineAccumulators joins partial lists. processAccumulator
 * hands the finished list to the processor supplied at construction.
 */
package nz.org.telbero.engine.agg.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.agg.RealizedAggregateFunction;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;

public class RealizedNumberSetAggregateFunction implements RealizedAggregateFunction<ArrayList<Number>> {

	final BaseAggregateFunction.RealizeArgs<?> args;
	private final AggregateFunction aggregateFunction;
	private final Function<List<Number>,Object> processor;
	
	@Override
	public ArrayList<Number> newAccumulator() {
		return new ArrayList<>(NumberSetAggregateFunction.ACCUMULATOR_INITIAL_CAPACITY);
	}

	@Override
	public ArrayList<Number> combineAccumulators(ArrayList<Number> lhs, ArrayList<Number> rhs) {
		// Appends into lhs and returns it, so lhs is changed and the caller must use the returned
		// list; rhs is left as is.
		lhs.addAll(rhs);
		return lhs;
	}

	@Override
	public void apply(ArrayList<Number> accumulator, Tuple tuple) {
		Number value = (Number)this.args.expression.evaluate(tuple);			
		// Nulls are skipped so they never count toward the size a processor sees; values 3, null,
		// 1 give [3, 1].
		if(value != null) {
			accumulator.add(value);
		}
	}

	protected void sortList(ArrayList<Number> list) {
		// Sorts ascending in place; an empty list is left untouched.
		if(list.size() > 0) {			
			list.sort((lhs,rhs) -> ((Comparable)lhs).compareTo(rhs)); 
		}
	}
	
	public AggregateFunction getFunction() {
		return aggregateFunction;
	}

	@Override
	public Object processAccumulator(ArrayList<Number> accumulator) {
		return processor.apply(accumulator);
	}
	
	public Struct getInputType() {
		return this.args.inputType;
	}

	@Override
	public Type getResultType() {
		return this.args.resultType;
	}

	public RealizedNumberSetAggregateFunction(BaseAggregateFunction.RealizeArgs<?> args, AggregateFunction aggregateFunction, Function<List<Number>,Object> processor) {
		this.args = args;
		this.aggregateFunction = aggregateFunction;
		this.processor = processor;
	}
}
