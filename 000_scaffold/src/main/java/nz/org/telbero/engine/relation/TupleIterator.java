// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.relation;

import java.util.Iterator;

import nz.org.telbero.engine.Tuple;

public interface TupleIterator extends Iterator<Tuple> {
}
