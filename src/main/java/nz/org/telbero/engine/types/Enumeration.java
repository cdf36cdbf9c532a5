/*
 * Describes a type whose values come from a fixed list of names. Coercion turns any non-null value
 * into its toString text and accepts it only if that text is in the list.
 */
package nz.org.telbero.engine.types;

import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * One of a list of named values, held as the name ({@link String}).
 */
@EqualsAndHashCode
public class Enumeration implements Type {

    @Getter private final List<String> values;

    public Enumeration(String... values) {
        this.values = List.of(values);
    }

    @Override
    public Class<?> internalType() {
        return String.class;
    }

    @Override
    public Object coerce(Object value) throws CoercionException {
        if (value == null) {
            throw new CoercionException(null, this, "a value is required");
        }
        // Matching is exact, so with the values asc and desc the text ASC fails.
        String name = value.toString();
        if (!values.contains(name)) {
            throw new CoercionException(value, this, "not one of " + values);
        }
        return name;
    }

    @Override
    public String toString() {
        // With the values asc and desc this prints enum( followed by each name quoted by
        // TypeExpressions, comma separated, and then ).
        return values.stream().map(TypeExpressions::quote).collect(Collectors.joining(", ", "enum(", ")"));
    }
}
