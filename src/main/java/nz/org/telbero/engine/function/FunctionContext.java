package nz.org.telbero.engine.function;

import lombok.Getter;

import nz.org.telbero.engine.typeset.TypeSet;

/**
 * What a function loaded from a jar is built with: the types of the project that loads it.
 */
public class FunctionContext {

  @Getter private final TypeSet typeSet;

  public FunctionContext(TypeSet typeSet) {
    this.typeSet = typeSet;
  }
}
