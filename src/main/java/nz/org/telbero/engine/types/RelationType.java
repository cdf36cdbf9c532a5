package nz.org.telbero.engine.types;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.engine.relation.Relation;

/**
 * A relation: a stream of tuples of one member type.  {@link #WILD} is a relation of any kind.
 */
@EqualsAndHashCode
public class RelationType implements Type {

    public static final RelationType WILD = new RelationType(Types.ANYTHING);

    @Getter private final Type memberType;

    public RelationType(Type memberType) {
        this.memberType = memberType;
    }

    @Override
    public Class<?> internalType() {
        return Relation.class;
    }

    @Override
    public Object coerce(Object value) throws CoercionException {
        if (value == null) {
            throw new CoercionException(null, this, "a value is required");
        }
        return value;
    }

    @Override
    public String toString() {
        return "relation(" + memberType + ")";
    }
}
