package nz.org.telbero.engine.join;

import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.types.Struct;

/**
 * Realized by steps that join the tuples of two inputs, such as {@code join}: the tuples of one side are all taken
 * in first, and those of the other side joined with them as they come.
 */
public interface LopsidedJoiner extends Realized {

    /**
     * The type of the joined tuples.
     */
    Struct getJoinedType();

    /**
     * The joined tuples: those of rhs are all taken in first, then each tuple of lhs is joined with them as it comes.
     */
    TupleIterator join(TupleIterator lhs, TupleIterator rhs);

    @Override
    default Struct getProducedType() {
        return getJoinedType();
    }
}
