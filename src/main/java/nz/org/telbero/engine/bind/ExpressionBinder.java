package nz.org.telbero.engine.bind;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.StructDeclaration;

/**
 * Binds text to an expression of the language, by parsing it.  Text for a struct may leave out the braces.
 */
public class ExpressionBinder extends BaseBinder {

    @Override
    public boolean canBind(Class<?> sourceType, Class<?> targetType) {
        return sourceType == String.class && Expression.class.isAssignableFrom(targetType);
    }

    @Override
    public <T> ResultOrProblems<T> bindValue(BindingContext context, Object sourceValue, Class<T> targetType) {
        Expression expression;
        String source = (String) sourceValue;
        try {
            // a struct's members may be given without their braces, as in 'sum(loss) as total'
            boolean bare = targetType == StructDeclaration.class && !source.trim().startsWith("{");
            expression = ExpressionParser.parseString(bare ? "{" + source + "}" : source);
        } catch (TelberoException e) {
            return ResultOrProblems.failed(Problems.caught(e));
        }
        if (!targetType.isInstance(expression)) {
            return ResultOrProblems.failed(ParamProblems.get().noBindingAvailable(expression.getClass(), targetType));
        }
        return ResultOrProblems.of(targetType.cast(expression));
    }
}
