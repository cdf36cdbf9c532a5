package nz.org.telbero.engine.lookup;

import nz.org.telbero.engine.types.Type;

/**
 * Values by key, such as the rows of a relation by one of their members: {@code lookup(table, key)} gives the value
 * for a key.  Its type in expressions is a {@link LookupTableType}.
 */
public interface LookupTable {

    /**
     * The value for the key, which is of the key type, or null when the table holds none.
     */
    Object lookup(Object key);

    Type getKeyType();

    Type getValueType();
}
