// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.rl;

import nz.org.telbero.engine.types.Type;

public interface RealizedExpression {
  Type getResultType();

  Object evaluateConstant();
}
