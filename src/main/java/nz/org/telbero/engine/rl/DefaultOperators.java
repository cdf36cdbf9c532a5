/*
 * Builds a fixed list of built-in operator functions and hands it out by iterating one shared
 * instance. No operator has a fixed type: each is realized per call from the types of its
 * operands. realize strips nullable and other wrappers from each given type and picks the type the
 * operands are converted to. It then returns a typed function whose body applies the matching Java
 * operation, or an operator-not-applicable problem when the operand types don't fit. The
 * arithmetic, comparison and logical kinds share the argument list and the failure report of their
 * common base.
 */
package nz.org.telbero.engine.rl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.BinaryOperator;
import java.util.function.IntPredicate;
import java.util.function.UnaryOperator;

import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.types.Bool;
import nz.org.telbero.engine.types.Date;
import nz.org.telbero.engine.types.Decimal;
import nz.org.telbero.engine.types.Floating;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Text;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.ExpressionProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * The operators of the language, each a function whose id is its symbol:
 * <ul>
 * <li>{@code + - * /} on numbers: integers stay integers (but {@code /} gives a floating point number), and with a
 * floating point or decimal number the other is converted to its type, floating point first; {@code +} also joins
 * text, and {@code -} also negates a number.</li>
 * <li>{@code = !=} on values of one type (numbers of any), and {@code < <= > >=} on numbers, text, dates and
 * booleans.</li>
 * <li>{@code and or not} on booleans.</li>
 * </ul>
 * A null operand makes the result null (see {@link ExpressionRealizer}).
 */
public final class DefaultOperators implements Iterable<IdentifiedFunction> {

    public static final DefaultOperators INSTANCE = new DefaultOperators();

    /**
     * An immutable list in the order the operators are iterated; builtin pairs each operator with
     * its symbol as id and a category.
     */
    private final List<IdentifiedFunction> operators = List.of(
            new Arithmetic("+", Math::addExact, Double::sum, BigDecimal::add).builtin("+", IdentifiedFunction.Category.MATHS),
            new Arithmetic("-", Math::subtractExact, (a, b) -> a - b, BigDecimal::subtract)
                    .builtin("-", IdentifiedFunction.Category.MATHS),
            new Arithmetic("*", Math::multiplyExact, (a, b) -> a * b, BigDecimal::multiply)
                    .builtin("*", IdentifiedFunction.Category.MATHS),
            new Arithmetic("/", null, (a, b) -> a / b, (a, b) -> a.divide(b, MathContext.DECIMAL64))
                    .builtin("/", IdentifiedFunction.Category.MATHS),
            new Comparison("=", c -> c == 0).builtin("=", IdentifiedFunction.Category.LANGUAGE),
            new Comparison("!=", c -> c != 0).builtin("!=", IdentifiedFunction.Category.LANGUAGE),
            new Comparison("<", c -> c < 0).builtin("<", IdentifiedFunction.Category.LANGUAGE),
            new Comparison("<=", c -> c <= 0).builtin("<=", IdentifiedFunction.Category.LANGUAGE),
            new Comparison(">", c -> c > 0).builtin(">", IdentifiedFunction.Category.LANGUAGE),
            new Comparison(">=", c -> c >= 0).builtin(">=", IdentifiedFunction.Category.LANGUAGE),
            new Logical("and", (a, b) -> a && b).builtin("and", IdentifiedFunction.Category.LANGUAGE),
            new Logical("or", (a, b) -> a || b).builtin("or", IdentifiedFunction.Category.LANGUAGE),
            new Logical("not", null).builtin("not", IdentifiedFunction.Category.LANGUAGE));

    private DefaultOperators() {
    }

    @Override
    public Iterator<IdentifiedFunction> iterator() {
        return operators.iterator();
    }

    /**
     * The type of a value as an operand: without nullable and other wrappers.
     */
    static Type operandType(Type type) {
        // Nullable is stripped first and then any other wrapping, so a nullable integer is checked
        // as a plain integer.
        return Nullable.strip(type).getUnwrappedType();
    }

    /**
     * The type both numbers are converted to: floating point if either is, else decimal if either is, else integer.
     */
    static Type widerNumber(Type lhs, Type rhs) {
        // Floating point wins over decimal: an integer and a decimal give DECIMAL, and a decimal
        // and a floating point number give FLOATING.
        if (lhs instanceof Floating || rhs instanceof Floating) {
            return Types.FLOATING;
        }
        return lhs instanceof Decimal || rhs instanceof Decimal ? Types.DECIMAL : Types.INTEGER;
    }

    /**
     * A function of operands of the given type.
     */
    static TelberoFunction operation(String symbol, Type operandType, int arity, Type returnType,
            nz.org.telbero.engine.function.UntypedFunction body) {
        // Both operands of a binary operation share one declared type, so the realizer coerces
        // each given value to it; for example, with + on an integer and a decimal, both become
        // decimal.
        return TelberoFunction.create(symbol, arity == 1 ? List.of(operandType) : List.of(operandType, operandType),
                returnType, body);
    }

    private abstract static class Operator extends BaseRealizableFunction {
        protected final String symbol;

        Operator(String symbol, int arity) {
            // Every argument is declared as ANYTHING, so any types reach realize, which alone
            // decides whether the operator applies.
            super(arity == 1 ? ArgumentList.fromArray(new FunctionArgument("operand", Types.ANYTHING))
                    : ArgumentList.fromArray(new FunctionArgument("lhs", Types.ANYTHING),
                            new FunctionArgument("rhs", Types.ANYTHING)), Types.ANYTHING);
            this.symbol = symbol;
        }

        protected ResultOrProblems<TelberoFunction> notApplicable(List<Type> givenTypes) {
            return ResultOrProblems.failed(ExpressionProblems.get().operatorNotApplicable(symbol, givenTypes));
        }
    }

    private static final class Arithmetic extends Operator {
        /**
         * One Java operation per kind of number. integers is null for division, which makes
         * realize choose floating point.
         */
        private final BinaryOperator<Long> integers;
        private final BinaryOperator<Double> floats;
        private final BinaryOperator<BigDecimal> decimals;

        Arithmetic(String symbol, BinaryOperator<Long> integers, BinaryOperator<Double> floats,
                BinaryOperator<BigDecimal> decimals) {
            super(symbol, 2);
            this.integers = integers;
            this.floats = floats;
            this.decimals = decimals;
        }

        @Override
        public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
                List<Type> givenTypes) {
            // A one-operand minus is the only unary arithmetic. Widening against INTEGER keeps the
            // operand's own kind of number, so -x stays integer, decimal or floating point.
            if (givenTypes.size() == 1 && symbol.equals("-") && operandType(givenTypes.get(0)).isNumeric()) {
                Type type = widerNumber(operandType(givenTypes.get(0)), Types.INTEGER);
                // Integer negation uses negateExact, which throws ArithmeticException for
                // Long.MIN_VALUE instead of wrapping around.
                UnaryOperator<Object> negate = type == Types.FLOATING ? v -> -(Double) v
                        : type == Types.DECIMAL ? v -> ((BigDecimal) v).negate() : v -> Math.negateExact((Long) v);
                return ResultOrProblems.of(operation(symbol, type, 1, type, args -> negate.apply(args.get(0))));
            }
            // Any other one-operand call, such as + on a number, and any call with three or more
            // operands, is not applicable.
            if (givenTypes.size() != 2) {
                return notApplicable(givenTypes);
            }
            Type lhs = operandType(givenTypes.get(0));
            Type rhs = operandType(givenTypes.get(1));
            // Text joining is checked before the numeric test, which would otherwise reject text
            // operands.
            if (symbol.equals("+") && lhs instanceof Text && rhs instanceof Text) {
                return ResultOrProblems.of(operation(symbol, Types.TEXT, 2, Types.TEXT,
                        args -> (String) args.get(0) + args.get(1)));
            }
            if (!lhs.isNumeric() || !rhs.isNumeric()) {
                return notApplicable(givenTypes);
            }
            // For example, 7 / 2 on two integers widens to INTEGER, but integers is null, so the
            // type is FLOATING and the result is 3.5; 7 * 2 stays INTEGER and gives 14.
            Type type = integers == null && widerNumber(lhs, rhs) == Types.INTEGER ? Types.FLOATING : widerNumber(lhs, rhs);
            if (type == Types.FLOATING) {
                return ResultOrProblems.of(operation(symbol, type, 2, type,
                        args -> floats.apply((Double) args.get(0), (Double) args.get(1))));
            } else if (type == Types.DECIMAL) {
                return ResultOrProblems.of(operation(symbol, type, 2, type,
                        args -> decimals.apply((BigDecimal) args.get(0), (BigDecimal) args.get(1))));
            }
            // Integer add, subtract and multiply use the exact Math methods, which throw
            // ArithmeticException on long overflow rather than wrap around.
            return ResultOrProblems.of(operation(symbol, type, 2, type,
                    args -> integers.apply((Long) args.get(0), (Long) args.get(1))));
        }
    }

    private static final class Comparison extends Operator {
        private final IntPredicate test;

        Comparison(String symbol, IntPredicate test) {
            super(symbol, 2);
            this.test = test;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
                List<Type> givenTypes) {
            // Comparisons always take two operands.
            if (givenTypes.size() != 2) {
                return notApplicable(givenTypes);
            }
            Type lhs = operandType(givenTypes.get(0));
            Type rhs = operandType(givenTypes.get(1));
            // Equality accepts two equal types of any kind, while ordering needs numbers, text,
            // dates or booleans.
            boolean equality = symbol.equals("=") || symbol.equals("!=");
            Type type;
            // Mixed numbers are compared at the wider type; for example, 1 = 1.0 compares two
            // floating point values after coercion.
            if (lhs.isNumeric() && rhs.isNumeric()) {
                type = widerNumber(lhs, rhs);
            } else if (lhs.equals(rhs) && (equality || lhs instanceof Text || lhs instanceof Date || lhs instanceof Bool)) {
                type = lhs;
            } else {
                return notApplicable(givenTypes);
            }
            // Non-numeric equality uses equals, mapped to 0 when equal and 1 otherwise, so the
            // same tests c == 0 and c != 0 still work. Numbers go through compareTo, which treats
            // BigDecimal 1.0 and 1.00 as equal where equals would not.
            if (equality && !lhs.isNumeric()) {
                return ResultOrProblems.of(operation(symbol, type, 2, Types.BOOLEAN,
                        args -> test.test(Objects.equals(args.get(0), args.get(1)) ? 0 : 1)));
            }
            // Ordering casts to Comparable and relies on both values being of the shared operand
            // type after coercion.
            return ResultOrProblems.of(operation(symbol, type, 2, Types.BOOLEAN,
                    args -> test.test(Integer.signum(((Comparable) args.get(0)).compareTo(args.get(1))))));
        }
    }

    private static final class Logical extends Operator {
        private final BinaryOperator<Boolean> body;

        Logical(String symbol, BinaryOperator<Boolean> body) {
            // The arity follows from body: null means the unary not.
            super(symbol, body == null ? 1 : 2);
            this.body = body;
        }

        @Override
        public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
                List<Type> givenTypes) {
            // The operand count must match the arity, and every operand, once stripped, must be
            // boolean.
            if (givenTypes.size() != (body == null ? 1 : 2)
                    || !givenTypes.stream().allMatch(t -> operandType(t) instanceof Bool)) {
                return notApplicable(givenTypes);
            }
            if (body == null) {
                return ResultOrProblems.of(operation(symbol, Types.BOOLEAN, 1, Types.BOOLEAN, args -> !(Boolean) args.get(0)));
            }
            return ResultOrProblems.of(operation(symbol, Types.BOOLEAN, 2, Types.BOOLEAN,
                    args -> body.apply((Boolean) args.get(0), (Boolean) args.get(1))));
        }
    }
}
