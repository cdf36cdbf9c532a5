// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.rl;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;

public class ExpressionRealizer {
  public ResultOrProblems<RealizedExpression> realizeConstant(Expression expression) {
    throw new UnsupportedOperationException();
  }
}
