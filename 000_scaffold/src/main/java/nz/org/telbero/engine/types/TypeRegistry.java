// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.types;

import nz.org.telbero.engine.IdentifiedCollection;
import nz.org.telbero.engine.typeset.IdentifiedType;

public class TypeRegistry extends IdentifiedCollection.Base<IdentifiedType> {
  public TypeRegistry() {
    super(IdentifiedType.class);
  }
}
