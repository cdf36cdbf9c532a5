package nz.org.telbero.engine.rl;

import java.util.List;

import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * A function that makes the function to call from the types a call gives it, and may read the call itself, such as
 * the lambdas or options it is given.
 */
public interface RealizableFunction {

    /**
     * The function to call for a call of the given types, in the order of the function's arguments, or the problems
     * with the call.
     */
    ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes);

    /**
     * This as a function with no declared arguments, whose result is of any type until it is realized.
     */
    default TelberoFunction asFunction() {
        return asFunction(this, ArgumentList.fromArray(), Types.ANYTHING);
    }

    /**
     * The function as a function with the given arguments and result type, realized by the function itself.
     */
    static TelberoFunction asFunction(RealizableFunction function, ArgumentList arguments, Type returnType) {
        return new BaseRealizableFunction(arguments, returnType) {
            @Override
            public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
                    List<Type> givenTypes) {
                return function.realize(context, functionCall, givenTypes);
            }

            @Override
            public String toString() {
                return function.toString();
            }
        };
    }
}
