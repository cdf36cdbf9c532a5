package nz.org.telbero.engine.function;

import lombok.Getter;
import lombok.Setter;

/**
 * A base for functions written in Java and loaded from a jar: each has a public constructor that takes the
 * {@link FunctionContext}, and its source is the jar it came from.
 */
public abstract class JavaFunction implements IdentifiedFunction {

  @Getter private final FunctionContext context;
  @Getter @Setter private String source = "";

  protected JavaFunction(FunctionContext context) {
    this.context = context;
  }
}
