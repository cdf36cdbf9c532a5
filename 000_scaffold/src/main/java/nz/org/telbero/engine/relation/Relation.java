// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.relation;

import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.types.Struct;

public interface Relation extends Realized {
  Struct getType();

  @Override
  default Struct getProducedType() {
    return getType();
  }
}
