package nz.org.telbero.engine.function;

import java.util.List;

/**
 * The body of a function: its result for the argument values, in order.
 */
@FunctionalInterface
public interface UntypedFunction {

  Object call(List<Object> args);
}
