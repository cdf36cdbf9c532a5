/*
 * Adapts a map to LookupTable: lookup is a plain map get, and the key and value types are kept
 * alongside it for callers to read.
 */
package nz.org.telbero.defaults.lookup;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import nz.org.telbero.engine.lookup.LookupTable;
import nz.org.telbero.engine.types.Type;

@RequiredArgsConstructor
@EqualsAndHashCode
public class MapLookupTable implements LookupTable {

    private final Map<?, ?> values;

    /**
     * @return the type of the keys
     */
    @Getter
    private final Type keyType;

    /** 
     * @return the return type of the lookup
     */
    @Getter
    private final Type valueType;

    @Override
    public Object lookup(Object key) {
        // Returns null both for an absent key and for a key mapped to null.
        return values.get(key);
    }

    @Override
    public String toString() {
        // Reports the map's size rather than its contents.
        return String.format("MapLookupTable(keyType=%s, valueType=%s, size=%d)", keyType, valueType, values.size());
    }
}
