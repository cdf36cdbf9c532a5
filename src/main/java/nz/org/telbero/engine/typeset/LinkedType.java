package nz.org.telbero.engine.typeset;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.engine.types.CoercionException;
import nz.org.telbero.engine.types.Type;

/**
 * A reference by id to a type of a {@link TypeSet}, looked up each time it is used, so that it may be made before
 * the type is added.  Its methods throw {@link MissingTypeException} while the type set has no type with the id.
 */
@EqualsAndHashCode
public class LinkedType implements IdentifiedType {

    private final TypeSet typeSet;
    @Getter private final String id;

    public LinkedType(TypeSet typeSet, String id) {
        this.typeSet = typeSet;
        this.id = id;
    }

    /**
     * The canonical type that the id names now.
     */
    @Override
    public Type getUnderlyingType() {
        return typeSet.getRequired(id);
    }

    @Override
    public Class<?> internalType() {
        return getUnderlyingType().internalType();
    }

    @Override
    public Object coerce(Object value) throws CoercionException {
        return getUnderlyingType().coerce(value);
    }

    @Override
    public <T extends Type> Optional<T> find(Class<T> typeClass) {
        return typeClass.isInstance(this) ? Optional.of(typeClass.cast(this)) : getUnderlyingType().find(typeClass);
    }

    @Override
    public <T extends Type> Optional<T> findAllowNull(Class<T> typeClass) {
        return typeClass.isInstance(this) ? Optional.of(typeClass.cast(this))
                : getUnderlyingType().findAllowNull(typeClass);
    }

    @Override
    public Type getUnwrappedType() {
        return getUnderlyingType().getUnwrappedType();
    }

    /**
     * The id, quoted with {@code '} when it is not a plain name, as type expressions write it.
     */
    @Override
    public String toString() {
        return id.matches("[A-Za-z_][A-Za-z0-9_]*") ? id : "'" + id.replace("'", "''") + "'";
    }
}
