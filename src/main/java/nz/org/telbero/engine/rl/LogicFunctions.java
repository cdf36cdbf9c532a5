/*
 * Defines the built-in choice functions and publishes them in one list. is_null is a plain unary
 * function over nullable anything. if_then_else and if_null instead work out their result type
 * from the types each call gives, via TypeMatch.commonType, and make a function that declares
 * those types.
 */
package nz.org.telbero.engine.rl;

import java.util.List;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.function.UnaryFunction;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * Functions that choose between values:
 * <ul>
 * <li>{@code if_then_else(condition, then, else)}: {@code then} when the condition is true, else {@code else}.</li>
 * <li>{@code is_null(value)}: whether the value is null.</li>
 * <li>{@code if_null(value, default)}: the value, or the default when the value is null.</li>
 * </ul>
 * The results are of the common type of the values they choose from (see {@link TypeMatch#commonType}).
 */
public class LogicFunctions {

    /**
     * Each entry is registered under its name in the language category. The two choosing functions
     * declare Nullable.ANYTHING as their result only until a call's types are known.
     */
    public static final List<IdentifiedFunction> LOGIC_FUNCTIONS = List.of(
            new IfThenElse().builtin("if_then_else", IdentifiedFunction.Category.LANGUAGE),
            new UnaryFunction(Nullable.ANYTHING, Types.BOOLEAN, value -> value == null)
                    .builtin("is_null", IdentifiedFunction.Category.LANGUAGE),
            new IfNull().builtin("if_null", IdentifiedFunction.Category.LANGUAGE));

    private LogicFunctions() {
    }

    private static final class IfThenElse extends BaseRealizableFunction {

        IfThenElse() {
            super(ArgumentList.fromArray(new FunctionArgument("condition", Types.BOOLEAN),
                    new FunctionArgument("then", Nullable.ANYTHING), new FunctionArgument("else", Nullable.ANYTHING)),
                    Nullable.ANYTHING);
        }

        @Override
        protected TelberoFunction build(RealizationContext context, FunctionCall functionCall, List<Type> givenTypes) {
            // Only the then and else types (positions 1 and 2) decide the result; the condition is
            // left out. The first candidate that both coerce to wins, so two equal types give that
            // type itself.
            Type type = TypeMatch.commonType(context.getProject().getTypeSet(), givenTypes.subList(1, 3));
            // Both branches are declared with the common type, and the lambda returns whichever
            // branch value the condition picks.
            return TelberoFunction.create(this, List.of(Types.BOOLEAN, type, type), type,
                    args -> (Boolean) args.get(0) ? args.get(1) : args.get(2));
        }
    }

    private static final class IfNull extends BaseRealizableFunction {

        IfNull() {
            super(ArgumentList.fromArray(new FunctionArgument("value", Nullable.ANYTHING),
                    new FunctionArgument("default", Nullable.ANYTHING)), Nullable.ANYTHING);
        }

        @Override
        public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
                List<Type> givenTypes) {
            // Realizing directly rather than through build, this checks the argument count itself
            // before reading positions 0 and 1.
            if (givenTypes.size() != 2) {
                return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(2, givenTypes.size()));
            }
            // Stripping the value's nullability lets the result be non-nullable: for a nullable T
            // value and a T default, the first candidate tried is T itself.
            Type type = TypeMatch.commonType(context.getProject().getTypeSet(),
                    List.of(Nullable.strip(givenTypes.get(0)), givenTypes.get(1)));
            // The value is declared as the nullable common type so a null can reach the lambda,
            // which returns the default only then.
            return ResultOrProblems.of(TelberoFunction.create(this, List.of(Nullable.of(type), type), type,
                    args -> args.get(0) != null ? args.get(0) : args.get(1)));
        }
    }
}
