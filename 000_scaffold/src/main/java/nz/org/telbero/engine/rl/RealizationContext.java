// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.rl;

import java.util.Collection;
import java.util.Optional;

import nz.org.telbero.rl.ast.Expression;

public interface RealizationContext {
  ExpressionRealizer getExpressionRealizer();

  Collection<String> getParameterNames();

  Optional<Expression> getParameter(String name);
}
