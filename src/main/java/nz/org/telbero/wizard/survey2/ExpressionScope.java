/*
 * Backing data for questions answered with an Expression, carrying the Struct scope given at
 * construction.
 */
package nz.org.telbero.wizard.survey2;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.rl.ast.Expression;

@RequiredArgsConstructor
@Getter
public class ExpressionScope implements BackingData {
    
    private final Struct scope;
    
    @Override
    public Class<?> getParameterType() {
        return Expression.class;
    }
}
