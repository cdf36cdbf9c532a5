package nz.org.telbero.engine.pipeline;

import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.types.Struct;

/**
 * Realized by steps that take in all of their input before they give out anything, such as sorting and grouping.
 */
public interface Collector extends Realized {

    /**
     * The type of the tuples given out.
     */
    Struct getTargetType();

    /**
     * Takes in all of the input, then gives out the collected tuples.
     */
    TupleIterator collect(TupleIterator input);

    @Override
    default Struct getProducedType() {
        return getTargetType();
    }
}
