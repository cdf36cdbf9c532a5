package nz.org.telbero.engine.relation;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Function;

import nz.org.telbero.engine.Tuple;

/**
 * An iterator over tuples that holds resources (an open file, a cursor) until it is closed.
 */
public interface TupleIterator extends Iterator<Tuple>, AutoCloseable {

    TupleIterator EMPTY = wrapped(Collections.emptyIterator());

    /**
     * Releases what the iterator holds; it may be called more than once.
     */
    @Override
    void close();

    static TupleIterator singleton(Tuple tuple) {
        return wrapped(Collections.singletonList(tuple).iterator());
    }

    static TupleIterator wrapped(Iterator<Tuple> iterator) {
        return wrappedAndMapped(iterator, Function.identity());
    }

    /**
     * The mapped elements of the iterator; closing closes the iterator when it is {@link AutoCloseable}.
     */
    static <T> TupleIterator wrappedAndMapped(Iterator<T> iterator, Function<T, Tuple> mapper) {
        return new TupleIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Tuple next() {
                return mapper.apply(iterator.next());
            }

            @Override
            public void close() {
                if (iterator instanceof AutoCloseable) {
                    try {
                        ((AutoCloseable) iterator).close();
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
    }
}
