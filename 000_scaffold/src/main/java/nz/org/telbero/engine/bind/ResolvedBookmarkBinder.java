// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.bind;

import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.problem.ResultOrProblems;

public class ResolvedBookmarkBinder extends BaseBinder {
  public ResolvedBookmarkBinder(ExecutionContext context) {
  }

  @Override
  public boolean canBind(Class<?> sourceType, Class<?> targetType) {
    return false;
  }

  @Override
  public <T> ResultOrProblems<T> bindValue(BindingContext context, Object sourceValue, Class<T> targetType) {
    return ResultOrProblems.failed(ParamProblems.get().noBindingAvailable(sourceValue.getClass(), targetType));
  }
}
