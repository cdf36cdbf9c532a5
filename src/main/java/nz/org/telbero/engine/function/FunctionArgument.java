package nz.org.telbero.engine.function;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.engine.types.Type;

/**
 * An argument of a function: its name, its type, whether a call must give it, and its position in its
 * {@link ArgumentList} (-1 until it is put in one).
 */
@EqualsAndHashCode
public class FunctionArgument {

  @Getter private final String name;
  @Getter private final Type type;
  @Getter private final boolean required;
  @Getter private final int index;

  private FunctionArgument(String name, Type type, boolean required, int index) {
    this.name = name;
    this.type = type;
    this.required = required;
    this.index = index;
  }

  /**
   * A required argument.
   */
  public FunctionArgument(String name, Type type) {
    this(name, type, true, -1);
  }

  public static FunctionArgument required(String name, Type type) {
    return new FunctionArgument(name, type);
  }

  /**
   * An argument that a call may leave out, when it gives none after it.
   */
  public static FunctionArgument optional(String name, Type type) {
    return new FunctionArgument(name, type, false, -1);
  }

  FunctionArgument withIndex(int newIndex) {
    return new FunctionArgument(name, type, required, newIndex);
  }

  @Override
  public String toString() {
    return String.format("%s: %s%s", name, type, required ? "" : " (optional)");
  }
}
