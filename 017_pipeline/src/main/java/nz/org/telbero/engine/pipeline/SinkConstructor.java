package nz.org.telbero.engine.pipeline;

import nz.org.telbero.engine.types.Struct;

/**
 * Realized by steps that end a pipeline by storing their input, such as {@code save}.  Nothing comes out of them.
 */
public interface SinkConstructor extends Realized {

  @Override
  default Struct getProducedType() {
    return Struct.EMPTY_STRUCT;
  }
}
