/*
 * Describes lookup table values by their key type and value type, and compares equal by those two
 * types.
 */
package nz.org.telbero.engine.lookup;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.engine.types.CoercionException;
import nz.org.telbero.engine.types.Type;

/**
 * The type of a {@link LookupTable}: the types of its keys and of its values.
 */
@EqualsAndHashCode
public class LookupTableType implements Type {

    @Getter private final Type keyType;
    @Getter private final Type valueType;

    public LookupTableType(Type keyType, Type valueType) {
        this.keyType = keyType;
        this.valueType = valueType;
    }

    @Override
    public Class<?> internalType() {
        return LookupTable.class;
    }

    @Override
    public Object coerce(Object value) throws CoercionException {
        // Only the kind of value is checked: the table's own key and value types are not compared
        // with this type's, and the value comes back unchanged.
        if (!(value instanceof LookupTable)) {
            throw new CoercionException(value, this, "a lookup table is required");
        }
        return value;
    }

    @Override
    public String toString() {
        return "lookup_table(" + keyType + ", " + valueType + ")";
    }
}
