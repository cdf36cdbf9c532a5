/*
 * Builds the list of built-in maths functions. Most are fixed-type unary or binary wrappers around
 * java.lang.Math, with the floating helper covering the four double-to-double ones. abs alone is
 * realized per call, so its result keeps the numeric type of its argument rather than the declared
 * floating one.
 */
package nz.org.telbero.engine.rl;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.BinaryFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.function.UnaryFunction;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * Mathematical functions: {@code abs} (of the type of its number), {@code round}, {@code floor} and {@code ceil} (to
 * integers), {@code sqrt}, {@code exp}, {@code log} (natural), {@code log10} and {@code pow(base, exponent)} (floating
 * point), and {@code int} and {@code float}, which turn a value such as the text of a CSV column into a number.
 */
public class MathsFunctions {

    /**
     * round uses Math.round, which rounds halves up, so 2.5 gives 3 and -2.5 gives -2. floor and
     * ceil cast their double to long. As with Math.round, NaN becomes 0 and values beyond the long
     * range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
     */
    public static final List<IdentifiedFunction> FUNCTIONS = List.of(
            new Abs().builtin("abs", IdentifiedFunction.Category.MATHS),
            new UnaryFunction(Types.FLOATING, Types.INTEGER, v -> Math.round((Double) v))
                    .builtin("round", IdentifiedFunction.Category.MATHS),
            new UnaryFunction(Types.FLOATING, Types.INTEGER, v -> (long) Math.floor((Double) v))
                    .builtin("floor", IdentifiedFunction.Category.MATHS),
            new UnaryFunction(Types.FLOATING, Types.INTEGER, v -> (long) Math.ceil((Double) v))
                    .builtin("ceil", IdentifiedFunction.Category.MATHS),
            floating(Math::sqrt).builtin("sqrt", IdentifiedFunction.Category.MATHS),
            floating(Math::exp).builtin("exp", IdentifiedFunction.Category.MATHS),
            floating(Math::log).builtin("log", IdentifiedFunction.Category.MATHS),
            floating(Math::log10).builtin("log10", IdentifiedFunction.Category.MATHS),
            new BinaryFunction<Double, Double>(new FunctionArgument("base", Types.FLOATING),
                    new FunctionArgument("exponent", Types.FLOATING), Types.FLOATING, Math::pow)
                    .builtin("pow", IdentifiedFunction.Category.MATHS),
            new UnaryFunction(Types.ANYTHING, Types.INTEGER, Types.INTEGER::coerce)
                    .builtin("int", IdentifiedFunction.Category.MATHS),
            new UnaryFunction(Types.ANYTHING, Types.FLOATING, Types.FLOATING::coerce)
                    .builtin("float", IdentifiedFunction.Category.MATHS));

    private MathsFunctions() {
    }

    /**
     * Unboxes the floating argument to a double, so Math's own results come through: sqrt(-1) and
     * log(-1) give NaN, and log(0) gives negative infinity.
     */
    private static UnaryFunction floating(DoubleUnaryOperator operator) {
        return new UnaryFunction(Types.FLOATING, Types.FLOATING, v -> operator.applyAsDouble((Double) v));
    }

    /**
     * Declared with a floating argument and result, but realize replaces both with the argument's
     * own numeric type.
     */
    private static final class Abs extends BaseRealizableFunction {

        Abs() {
            super(ArgumentList.fromArray(new FunctionArgument("value", Types.FLOATING)), Types.FLOATING);
        }

        @Override
        public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
                List<Type> givenTypes) {
            // Anything other than one numeric argument goes to the base realization, against the
            // declared floating argument.
            if (givenTypes.size() != 1 || !DefaultOperators.operandType(givenTypes.get(0)).isNumeric()) {
                return super.realize(context, functionCall, givenTypes);
            }
            // The type is what DefaultOperators.widerNumber makes of the operand type and INTEGER,
            // and it serves as both argument and result type.
            Type type = DefaultOperators.widerNumber(DefaultOperators.operandType(givenTypes.get(0)), Types.INTEGER);
            return ResultOrProblems.of(TelberoFunction.create(this, List.of(type), type, args -> {
                // The absolute value is chosen by the value's runtime class. Math.absExact throws
                // ArithmeticException for Long.MIN_VALUE, whose negation does not fit in a long. A
                // value that is neither long nor double is taken as a BigDecimal.
                Object value = args.get(0);
                return value instanceof Long ? (Object) Math.absExact((Long) value)
                        : value instanceof Double ? (Object) Math.abs((Double) value) : ((BigDecimal) value).abs();
            }));
        }
    }
}
