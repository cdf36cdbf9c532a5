/*
 * Describes coverage values by their member type, and Lombok makes two of them equal when their
 * member types are equal. Coercion accepts any non-null value as it is.
 */
package nz.org.telbero.engine.types;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.engine.coverage.TypedCoverage;

/**
 * A coverage ({@link TypedCoverage}): values of a member type that can be sampled at places.
 */
@EqualsAndHashCode
public class CoverageType implements Type {

    @Getter private final Type memberType;

    public CoverageType(Type memberType) {
        this.memberType = memberType;
    }

    @Override
    public Class<?> internalType() {
        return TypedCoverage.class;
    }

    @Override
    public Object coerce(Object value) throws CoercionException {
        if (value == null) {
            throw new CoercionException(null, this, "a value is required");
        }
        // No check against TypedCoverage or the member type is made before the value is returned.
        return value;
    }

    @Override
    public String toString() {
        return "coverage(" + memberType + ")";
    }
}
