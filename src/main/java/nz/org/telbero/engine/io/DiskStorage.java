package nz.org.telbero.engine.io;

import com.codahale.metrics.Counter;

/**
 * The engine's {@link TupleStorage}, named for the disk: it holds nothing, as nothing stores tuples through it yet.
 */
public class DiskStorage implements TupleStorage {

    /**
     * @param counter the engine's counter for this storage, which it does not use
     */
    public DiskStorage(Counter counter) {
    }
}
