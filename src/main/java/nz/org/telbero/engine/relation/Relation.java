package nz.org.telbero.engine.relation;

import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.types.Struct;

/**
 * Tuples of one type that can be read any number of times, such as the rows of a bookmarked file.
 */
public interface Relation extends Realized {

    Struct getType();

    @Override
    default Struct getProducedType() {
        return getType();
    }

    /**
     * A new iterator over all the tuples, which the caller closes.
     */
    TupleIterator iterator();

    /**
     * The number of tuples, when it is known without reading them.
     */
    default Optional<Long> size() {
        return Optional.empty();
    }

    /**
     * Where the tuples come from, for people to read.
     */
    String getSourceInformation();

    /**
     * All the tuples; closing the stream closes its iterator.
     */
    default Stream<Tuple> stream() {
        TupleIterator iterator = iterator();
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false)
                .onClose(iterator::close);
    }
}
