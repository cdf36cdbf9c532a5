package nz.org.telbero.engine.bind;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.ast.Expression;

/**
 * Binds text to an expression of the language, by parsing it.
 */
public class ExpressionBinder extends BaseBinder {

  @Override
  public boolean canBind(Class<?> sourceType, Class<?> targetType) {
    return sourceType == String.class && Expression.class.isAssignableFrom(targetType);
  }

  @Override
  public <T> ResultOrProblems<T> bindValue(BindingContext context, Object sourceValue, Class<T> targetType) {
    Expression expression;
    try {
      expression = ExpressionParser.parseString((String) sourceValue);
    } catch (TelberoException e) {
      return ResultOrProblems.failed(Problems.caught(e));
    }
    if (!targetType.isInstance(expression)) {
      return ResultOrProblems.failed(ParamProblems.get().noBindingAvailable(expression.getClass(), targetType));
    }
    return ResultOrProblems.of(targetType.cast(expression));
  }
}
