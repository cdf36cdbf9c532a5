package nz.org.telbero.engine.rl.agg;

import java.util.List;

import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.ExpressionProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * A function that aggregates the rows of a group into one value, such as their sum.
 */
public interface AggregationFunction {

    /**
     * The call realized against the type of the rows, or the problems with it.
     */
    ResultOrProblems<RealizedAggregateExpression> realize(RealizationContext context, Type inputType,
            FunctionCall functionCall);

    /**
     * The aggregation as a function that a project can hold, which may only be called where rows are aggregated.
     */
    static TelberoFunction asFunction(AggregationFunction function) {
        return new AsFunction(function);
    }

    /**
     * An aggregation function kept as a function: it is realized as an aggregate, and only where rows are aggregated.
     */
    class AsFunction extends BaseRealizableFunction implements AggregationFunction {

        private final AggregationFunction function;

        AsFunction(AggregationFunction function) {
            super(ArgumentList.fromArray(), Types.ANYTHING);
            this.function = function;
        }

        @Override
        public ResultOrProblems<RealizedAggregateExpression> realize(RealizationContext context, Type inputType,
                FunctionCall functionCall) {
            return function.realize(context, inputType, functionCall);
        }

        @Override
        public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
                List<Type> givenTypes) {
            return ResultOrProblems.failed(ExpressionProblems.get().aggregateOnly(functionCall.getIdentifier().getValue()));
        }

        @Override
        public String toString() {
            return function.toString();
        }
    }
}
