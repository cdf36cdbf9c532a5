package nz.org.telbero.engine.typeset;

/**
 *
 * This exception indicates that a type with the supplied Id
 * already exists in the TypeSet.
 */
public class TypeExistsException extends RuntimeException {

  public TypeExistsException(String id) {
    // Only the message carries the id; it is not stored separately.
    super(String.format("Type %s already registered",id));
  }
}
