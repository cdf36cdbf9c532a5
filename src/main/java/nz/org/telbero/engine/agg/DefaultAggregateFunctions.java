/*
 * Holds AggregateFunction entries, with all behaviour inherited from IdentifiedCollection.Base.
 */
package nz.org.telbero.engine.agg;

import nz.org.telbero.engine.IdentifiedCollection;

public class DefaultAggregateFunctions extends IdentifiedCollection.Base<AggregateFunction>
        implements AggregateFunctions {

}
