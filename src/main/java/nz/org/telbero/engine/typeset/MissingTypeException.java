package nz.org.telbero.engine.typeset;

/**
 *
 * This exception indicates that a Type with the supplied id does not exist in the TypeSet
 */
public class MissingTypeException extends RuntimeException {
  /**
   * The id is kept so callers can report which type was missing without parsing the message.
   */
  private final String missingTypeId;

  public MissingTypeException(String id) {
    super(String.format("Type %s does not exist",id));
    missingTypeId = id;
  }
  public String getMissingTypeId() {
    return missingTypeId;
  }
}
