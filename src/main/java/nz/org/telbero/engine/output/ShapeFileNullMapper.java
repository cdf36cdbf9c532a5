package nz.org.telbero.engine.output;

import nz.org.telbero.engine.types.Type;

/**
 * Maps the values that a dBase column can not hold, numbers that are not a number or are infinite, to null, which
 * the column holds as blanks.
 */
public class ShapeFileNullMapper {

  /**
   * The value, or null for one that a column of the type can not hold.
   */
  public Object mapValueIfNecessary(Object value, Type type) {
    if (value instanceof Double && !Double.isFinite((Double) value)
        || value instanceof Float && !Float.isFinite((Float) value)) {
      return null;
    }
    return value;
  }
}
