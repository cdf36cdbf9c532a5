package nz.org.telbero.engine.types;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The values of an ordered type from a minimum to a maximum, both included.  A null bound leaves that side open.
 */
@EqualsAndHashCode
public class WithinRange implements Type {

    @Getter private final Type type;
    @Getter private final Object min;
    @Getter private final Object max;

    /**
     * The bounds are coerced to the type, so that {@code new WithinRange(Types.INTEGER, 0, 255)} has the bounds 0L
     * and 255L.
     */
    public WithinRange(Type type, Object min, Object max) {
        this.type = type;
        this.min = min == null ? null : type.coerce(min);
        this.max = max == null ? null : type.coerce(max);
    }

    @Override
    public Class<?> internalType() {
        return type.internalType();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object coerce(Object value) throws CoercionException {
        Object coerced = type.coerce(value);
        if (coerced != null && (min != null && ((Comparable) coerced).compareTo(min) < 0
                || max != null && ((Comparable) coerced).compareTo(max) > 0)) {
            throw new CoercionException(value, this, "out of range");
        }
        return coerced;
    }

    @Override
    public <T extends Type> Optional<T> find(Class<T> typeClass) {
        return typeClass.isInstance(this) ? Optional.of(typeClass.cast(this)) : type.find(typeClass);
    }

    @Override
    public <T extends Type> Optional<T> findAllowNull(Class<T> typeClass) {
        return typeClass.isInstance(this) ? Optional.of(typeClass.cast(this)) : type.findAllowNull(typeClass);
    }

    @Override
    public Type getUnwrappedType() {
        return type.getUnwrappedType();
    }

    @Override
    public String toString() {
        return String.format("range(%s, %s, %s)", type, min == null ? "null" : TypeExpressions.literal(min),
                max == null ? "null" : TypeExpressions.literal(max));
    }
}
