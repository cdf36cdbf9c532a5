package nz.org.telbero.engine.rl.agg;

import java.util.function.Supplier;

import lombok.Value;

import nz.org.telbero.engine.types.Type;
import nz.org.telbero.rl.ast.Expression;

/**
 * An aggregate expression realized against the type of the rows it aggregates: the type of its result, and a new
 * accumulator for each group of rows.
 */
@Value
public class RealizedAggregateExpression {

    Type inputType;
    Type resultType;
    Expression expression;
    Supplier<Accumulator> accumulatorSupplier;

    public static RealizedAggregateExpression create(Type inputType, Type resultType, Expression expression,
            Supplier<Accumulator> accumulatorSupplier) {
        return new RealizedAggregateExpression(inputType, resultType, expression, accumulatorSupplier);
    }

    public Accumulator newAccumulator() {
        return accumulatorSupplier.get();
    }
}
