package nz.org.telbero.engine.projection;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.types.Struct;

/**
 * Realized by steps that turn each tuple into any number of tuples, such as {@code unnest}.
 */
public interface FlatProjector extends Realized {

    Struct getSourceType();

    Struct getProjectedType();

    /**
     * The tuples of the projected type made from a tuple of the source type.
     */
    TupleIterator apply(Tuple tuple);

    @Override
    default Struct getProducedType() {
        return getProjectedType();
    }
}
