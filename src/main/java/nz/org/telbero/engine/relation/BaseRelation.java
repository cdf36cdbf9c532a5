package nz.org.telbero.engine.relation;

import lombok.AllArgsConstructor;
import lombok.Getter;

import nz.org.telbero.engine.types.Struct;

/**
 * A relation whose subclasses give its raw tuples and how to copy it with other {@link Fields}.
 */
public abstract class BaseRelation implements Relation {

    /**
     * What a relation is besides where its tuples come from, handed to {@link #clone(Fields)}.
     */
    @AllArgsConstructor
    @Getter
    public static class Fields {
        private final Struct rawType;
    }

    private final Fields fields;

    public BaseRelation(Struct rawType) {
        this(new Fields(rawType));
    }

    public BaseRelation(Fields fields) {
        this.fields = fields;
    }

    /**
     * The type of the tuples that {@link #rawIterator()} gives.
     */
    public Struct getRawType() {
        return fields.getRawType();
    }

    @Override
    public Struct getType() {
        return getRawType();
    }

    @Override
    public TupleIterator iterator() {
        return rawIterator();
    }

    /**
     * A new iterator over the tuples as they are read from the source.
     */
    protected abstract TupleIterator rawIterator();

    /**
     * A relation over the same source with the given fields.
     */
    protected abstract BaseRelation clone(Fields fields);

    @Override
    public String getSourceInformation() {
        return getClass().getSimpleName();
    }
}
