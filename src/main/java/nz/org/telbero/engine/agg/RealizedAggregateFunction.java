package nz.org.telbero.engine.agg;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;

/**
 * Interface for classes that can re-write a set of tuples according to an {@link  AggregateFunction}
 * 
 * Steps are:
 *  - newAccumulator()
 *  - optionally getResultType()
 *  - repeatedly, depending on the number of Tuples to aggregate, apply(Tuple)
 *  - as necessary, combineAccumulators()
 *  - lastly processAccumulator() to yield the outputted value from the system.
 *  
 * 
 */
public interface RealizedAggregateFunction<T> {
	
	/**
     * Collect the tuple iterator using the specified aggregation function: accumulate and process
     */
    public static <T> Object collect(TupleIterator it, RealizedAggregateFunction<T> func) {
        // One accumulator serves the whole iterator. Because apply returns nothing, every change
        // must happen inside the accumulator object. combineAccumulators is never called here.
        T accumulator = func.newAccumulator();
        while (it.hasNext()) {
            func.apply(accumulator, it.next());
        }
        // With an empty iterator, the result is processAccumulator applied to a freshly created
        // accumulator.
        return func.processAccumulator(accumulator);
    }
    
    /**
     * Utility function to combine two accumulators, handling the cases where either one or both of them
     * is null.
     */
    public static <T> T combine(RealizedAggregateFunction<T> func, T first, T second) {
        // Null stands for nothing accumulated yet, so combineAccumulators only ever sees two
        // non-null values. If both are null, null is returned.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        
        return func.combineAccumulators(first, second);
    }
	    
    public Struct getInputType();

	/**
	 * Get the type of the result, if it can be determined
	 */
	public Type getResultType();

	public AggregateFunction getFunction();
	
	public default String getAlias() {
	    return getFunction().getAlias();
    }
	
	/**
	 * Initialize the accumulator for a new aggregate operation
	 */
	public T newAccumulator();
	
	/**
	 * Get the result of the accumulator, possibly further processing the value that was accumulated
	 * 
	 * @param accumulator that is holding the state for the call to this function
	 */
	public Object processAccumulator(T accumulator);
	
	/**
     * Combine the two accumulators.
     */
	public T combineAccumulators(T a, T b);
			
	/**
	 * Apply this function to the accumulator, and the incoming tuple.
	 * 
	 * @param accumulator
	 * @param target
	 */
	public void apply(T accumulator, Tuple target);

}
