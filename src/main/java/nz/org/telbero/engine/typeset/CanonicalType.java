package nz.org.telbero.engine.typeset;

import java.util.Optional;

import lombok.Getter;

import nz.org.telbero.engine.types.CoercionException;
import nz.org.telbero.engine.types.Type;

/**
 * A type registered under an id in a {@link TypeSet}.  Values are those of the underlying type; two canonical
 * types are the same only when they are the same registration.
 */
public abstract class CanonicalType implements IdentifiedType {

    @Getter private final String id;
    @Getter private final Type underlyingType;

    public CanonicalType(String id, Type underlyingType) {
        this.id = id;
        this.underlyingType = underlyingType;
    }

    /**
     * The type set this type is registered in.
     */
    public abstract TypeSet getTypeSet();

    @Override
    public Class<?> internalType() {
        return underlyingType.internalType();
    }

    @Override
    public Object coerce(Object value) throws CoercionException {
        return underlyingType.coerce(value);
    }

    @Override
    public <T extends Type> Optional<T> find(Class<T> typeClass) {
        return typeClass.isInstance(this) ? Optional.of(typeClass.cast(this)) : underlyingType.find(typeClass);
    }

    @Override
    public <T extends Type> Optional<T> findAllowNull(Class<T> typeClass) {
        return typeClass.isInstance(this) ? Optional.of(typeClass.cast(this)) : underlyingType.findAllowNull(typeClass);
    }

    @Override
    public Type getUnwrappedType() {
        return underlyingType.getUnwrappedType();
    }

    /**
     * The id, quoted with {@code '} when it is not a plain name, as type expressions write it.
     */
    @Override
    public String toString() {
        return id.matches("[A-Za-z_][A-Za-z0-9_]*") ? id : "'" + id.replace("'", "''") + "'";
    }
}
