package nz.org.telbero.engine.projection;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.types.Struct;

/**
 * Realized by steps that turn each tuple into one other tuple, such as {@code select}.
 */
public interface Projector extends Realized {

    /**
     * A projector that gives each tuple of the given type out as it is.
     */
    static Projector identity(Struct type) {
        return new Projector() {
            @Override
            public Struct getSourceType() {
                return type;
            }

            @Override
            public Struct getProjectedType() {
                return type;
            }

            @Override
            public Tuple apply(Tuple tuple) {
                return tuple;
            }

            @Override
            public String toString() {
                return "identity(" + type + ")";
            }
        };
    }

    Struct getSourceType();

    Struct getProjectedType();

    /**
     * The tuple of the projected type made from a tuple of the source type.
     */
    Tuple apply(Tuple tuple);

    @Override
    default Struct getProducedType() {
        return getProjectedType();
    }
}
