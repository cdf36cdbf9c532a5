package nz.org.telbero.engine.relation;

import nz.org.telbero.engine.types.Struct;

/**
 * A relation of a type with no tuples, such as stands in for a step's input before it runs.
 */
public class EmptyRelation extends BaseRelation {

    public EmptyRelation(Struct type) {
        super(type);
    }

    private EmptyRelation(Fields fields) {
        super(fields);
    }

    @Override
    protected TupleIterator rawIterator() {
        return TupleIterator.EMPTY;
    }

    @Override
    protected BaseRelation clone(Fields fields) {
        return new EmptyRelation(fields);
    }
}
