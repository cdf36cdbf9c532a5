/*
 * Wraps one AggregateFunction and passes alias lookup and cloning through to it, so callers can
 * make new instances with their own alias and arguments.
 */
package nz.org.telbero.engine.agg;

import java.util.List;

import lombok.Data;
import nz.org.telbero.rl.ast.Expression;

@Data
public class AggregateFunctionPrototype {
    
    private final AggregateFunction prototype;
    
    public String getAlias() {
        return prototype.getAlias();
    }

    public AggregateFunction clone(String newAlias, List<Expression> newArguments) {
        return prototype.clone(newAlias, newArguments);
    }
    
    @Override
    public String toString() {
        // Printing shows only the wrapped function's alias, not its arguments.
        return getAlias();
    }
}
