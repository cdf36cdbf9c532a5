// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.io;

import com.codahale.metrics.Counter;

public class DiskStorage implements TupleStorage {
  public DiskStorage(Counter counter) {
  }
}
