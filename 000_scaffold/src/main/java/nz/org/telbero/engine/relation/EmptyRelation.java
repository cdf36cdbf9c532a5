// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.relation;

import lombok.Getter;

import nz.org.telbero.engine.types.Struct;

public class EmptyRelation implements Relation {
  @Getter private final Struct type;

  public EmptyRelation(Struct type) {
    this.type = type;
  }
}
