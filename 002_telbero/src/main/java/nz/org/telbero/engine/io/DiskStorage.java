package nz.org.telbero.engine.io;

import com.codahale.metrics.Counter;

/**
 * Tuple storage on disk, counting what it holds in the given counter.
 */
public class DiskStorage implements TupleStorage {

  /**
   * @param counter counts the tuples held, once something stores them
   */
  public DiskStorage(Counter counter) {
  }
}
