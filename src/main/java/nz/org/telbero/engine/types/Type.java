package nz.org.telbero.engine.types;

import java.util.Optional;

/**
 * The type of a value in the engine: which Java class holds its values, and how other values are coerced to it.
 * Types are immutable values.  {@link #toString()} gives the type expression that {@code typexp.TypeBuilder}
 * parses back to an equal type.
 */
public interface Type {

    /**
     * The Java class of this type's values, e.g. {@link Long} for {@link Types#INTEGER}.
     */
    Class<?> internalType();

    /**
     * Converts the value to one of this type, e.g. the text "12" to the integer 12.
     *
     * @throws CoercionException when the value cannot be this type's, such as null for a type that is not
     *                           {@link Nullable}
     */
    Object coerce(Object value) throws CoercionException;

    /**
     * This type as a struct: a struct is itself, any other type the struct with one member, {@code value}.
     */
    default Struct asStruct() {
        return Struct.of("value", this);
    }

    /**
     * This type if it is of the given class, or else the first type of that class found through the wrappers that
     * keep the values' kind (named, referenced and constrained types).  Does not look inside {@link Nullable}.
     */
    default <T extends Type> Optional<T> find(Class<T> typeClass) {
        return typeClass.isInstance(this) ? Optional.of(typeClass.cast(this)) : Optional.empty();
    }

    /**
     * As {@link #find(Class)}, and also looking inside {@link Nullable}.
     */
    default <T extends Type> Optional<T> findAllowNull(Class<T> typeClass) {
        return find(typeClass);
    }

    /**
     * This type without the wrappers that keep the values' kind (named, referenced and constrained types).
     */
    default Type getUnwrappedType() {
        return this;
    }

    /**
     * Whether the values are numbers: integer, floating or decimal, also inside wrappers (but not nullable).
     */
    default boolean isNumeric() {
        Type unwrapped = getUnwrappedType();
        return unwrapped instanceof Integer || unwrapped instanceof Floating || unwrapped instanceof Decimal;
    }

    /**
     * Whether null is one of the values.
     */
    default boolean isNullable() {
        return find(Nullable.class).isPresent();
    }
}
