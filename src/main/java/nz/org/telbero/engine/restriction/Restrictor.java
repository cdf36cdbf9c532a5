package nz.org.telbero.engine.restriction;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.types.Struct;

/**
 * Realized by steps that let through only some of the tuples, as they are, such as {@code filter}.
 */
public interface Restrictor extends Realized {

    /**
     * The type of the tuples, in and out.
     */
    Struct getSourceType();

    /**
     * Whether the tuple is let through.
     */
    boolean test(Tuple tuple);

    @Override
    default Struct getProducedType() {
        return getSourceType();
    }
}
