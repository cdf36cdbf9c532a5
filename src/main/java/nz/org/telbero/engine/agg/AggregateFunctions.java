package nz.org.telbero.engine.agg;

import nz.org.telbero.engine.IdentifiedCollection;

/**
 * Collection of {@link  AggregateFunction}
 */
public interface AggregateFunctions extends IdentifiedCollection<AggregateFunction> {

}
