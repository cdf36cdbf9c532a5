package nz.org.telbero.engine.function;

import nz.org.telbero.engine.Identified;

/**
 * A way of writing functions outside the engine's code, such as the text of classifier functions.  The engine keeps
 * them by id.
 */
public interface FunctionFramework extends Identified {
}
