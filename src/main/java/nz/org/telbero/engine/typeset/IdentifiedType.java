package nz.org.telbero.engine.typeset;

import nz.org.telbero.engine.Identified;
import nz.org.telbero.engine.types.Type;

/**
 * A type known by an id, standing for the type it names: its type expression is the id.
 */
public interface IdentifiedType extends Type, Identified {

    /**
     * The type that this id names.
     */
    Type getUnderlyingType();
}
