package nz.org.telbero.engine.io;

/**
 * Where the engine keeps tuples that do not fit in memory.  Nothing stores tuples through it yet: the executor pulls
 * tuples through the steps instead.
 */
public interface TupleStorage {
}
