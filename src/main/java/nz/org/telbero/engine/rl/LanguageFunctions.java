/*
 * Provides the map_struct and map builtins, which apply a one-argument lambda to each member of a
 * struct or each element of a list. Both realize the lambda's body against a calling scope type
 * when the call is realized: once per struct member for map_struct, once for the list's element
 * type for map. Evaluation then builds a calling scope holding each value and evaluates the
 * realized body. map_struct is also an AggregationFunction: where rows are aggregated, each
 * member's lambda body is realized as an aggregate expression. A MemberAccumulator then feeds each
 * row's member values into one accumulator per member and packs their results into a tuple of the
 * result struct type.
 */
package nz.org.telbero.engine.rl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.rl.agg.Accumulator;
import nz.org.telbero.engine.rl.agg.AggregationFunction;
import nz.org.telbero.engine.rl.agg.RealizedAggregateExpression;
import nz.org.telbero.engine.types.LambdaType;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.ScopedLambdaType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.ExpressionProblems;
import nz.org.telbero.rl.ast.FunctionCall;
import nz.org.telbero.rl.ast.Lambda;

/**
 * Functions that apply lambdas to the parts of values:
 * <ul>
 * <li>{@code map_struct(struct, value -> ...)}: the struct with the lambda applied to each member's value.  Where
 * rows are aggregated, it aggregates each member with the lambda, e.g. {@code map_struct(losses, v -> sum(v))}.</li>
 * <li>{@code map(list, element -> ...)}: the list with the lambda applied to each element.</li>
 * </ul>
 */
public class LanguageFunctions {

    /**
     * The instances hold no per-call state, so one of each serves every call.
     */
    public static final List<IdentifiedFunction> FUNCTIONS = List.of(
            new MapStruct().builtin("map_struct", IdentifiedFunction.Category.LANGUAGE),
            new MapList().builtin("map", IdentifiedFunction.Category.LANGUAGE));

    /**
     * The language functions that the beta plugin adds; none at present.
     */
    public static final List<IdentifiedFunction> BETA_FUNCTIONS = Collections.emptyList();

    private LanguageFunctions() {
    }

    /**
     * The lambda that the call gives for the argument, which the given type says is a lambda of one argument.
     */
    private static Lambda lambdaOf(FunctionCall call, ArgumentList arguments, String name, Type givenType)
            throws ProblemException {
        // Rejects a lambda argument whose given type is not a ScopedLambdaType, which makes the
        // Lambda cast below and the callers' casts of the given type hold. It then requires
        // exactly one lambda argument, so (a, b) -> a fails with an arity error citing 2 given and
        // 1 expected.
        FunctionArgument argument = arguments.get(name);
        if (!(givenType instanceof ScopedLambdaType)) {
            throw new ProblemException(ArgsProblems.mismatch(argument, givenType));
        }
        Lambda lambda = (Lambda) arguments.getRequiredArgument(call, name).getOrThrow().getExpression();
        if (lambda.getArguments().size() != 1) {
            throw new ProblemException(ExpressionProblems.get().lambdaArityError(lambda, lambda.getArguments().size(), 1));
        }
        return lambda;
    }

    /**
     * The declared argument and return types are placeholders; both realize methods work out the
     * real struct types from what the call gives.
     */
    private static final class MapStruct extends BaseRealizableFunction implements AggregationFunction {

        MapStruct() {
            super(ArgumentList.fromArray(new FunctionArgument("struct", Struct.EMPTY_STRUCT),
                    new FunctionArgument("function", new LambdaType("value"))), Struct.EMPTY_STRUCT);
        }

        /**
         * The result struct has the input's member keys, each typed by what the lambda body gives
         * for that member's type. For example, the struct {a, b} with v -> v gives {a, b} with the
         * same member types.
         */
        @Override
        public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
                List<Type> givenTypes) {
            if (givenTypes.size() != 2) {
                return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(2, givenTypes.size()));
            }
            return ProblemException.catching(() -> {
                // Nullable is stripped, so a nullable struct is accepted and its member types are
                // read from the struct inside.
                Struct struct = Nullable.strip(givenTypes.get(0)).find(Struct.class)
                        .orElseThrow(() -> new ProblemException(ArgsProblems.mismatch(arguments.get(0), givenTypes.get(0))));
                Lambda lambda = lambdaOf(functionCall, arguments, "function", givenTypes.get(1));
                ScopedLambdaType lambdaType = (ScopedLambdaType) givenTypes.get(1);
                // Scopes and realized are index-aligned with struct.getMembers(), and the
                // evaluation loop relies on that order.
                List<Struct> scopes = new ArrayList<>();
                List<RealizedExpression> realized = new ArrayList<>();
                Struct.StructBuilder result = new Struct.StructBuilder(struct.size());
                for (Struct.StructMember member : struct.getMembers()) {
                    Struct scope = lambdaType.buildCallingScopeType(member.getType());
                    RealizedExpression expression = context.getExpressionRealizer().realize(scope, lambda.getExpression())
                            .getOrThrow(Problems.foundWith(lambda));
                    scopes.add(scope);
                    realized.add(expression);
                    result.add(member.getKey(), expression.getResultType());
                }
                Struct resultType = result.buildOr().get();
                return TelberoFunction.create(this, List.of(Nullable.strip(givenTypes.get(0)), lambdaType), resultType,
                        args -> {
                            Tuple tuple = (Tuple) args.get(0);
                            ScopedLambdaExpression function = (ScopedLambdaExpression) args.get(1);
                            // For member i the value is fetched from the tuple and bound as the
                            // lambda's single argument in scope i, then realized expression i is
                            // evaluated. Values stay in member order so Tuple.ofValues matches
                            // resultType.
                            Object[] values = new Object[realized.size()];
                            for (int i = 0; i < values.length; i++) {
                                Object value = tuple.fetch(struct.getMembers().get(i));
                                values[i] = realized.get(i).evaluate(function.buildCallingScope(scopes.get(i), new Object[] {value}));
                            }
                            return Tuple.ofValues(resultType, values);
                        });
            });
        }

        /**
         * Aggregates each member of the struct of each row with the lambda's expression, which sees the member's value
         * of the row as its argument, and the row's members.
         */
        @Override
        public ResultOrProblems<RealizedAggregateExpression> realize(RealizationContext context, Type inputType,
                FunctionCall functionCall) {
            // In aggregation no argument types are given, so the count is taken from the call and
            // the struct type is found by realizing the struct expression against the row type.
            if (functionCall.getArguments().size() != 2) {
                return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(2, functionCall.getArguments().size()));
            }
            return ProblemException.catching(() -> {
                RealizedExpression structExpression = context.getExpressionRealizer()
                        .realize(inputType, arguments.getRequiredArgument(functionCall, "struct").getOrThrow().getExpression())
                        .getOrThrow();
                Type structType = structExpression.getResultType();
                Struct struct = Nullable.strip(structType).find(Struct.class)
                        .orElseThrow(() -> new ProblemException(ArgsProblems.mismatch(arguments.get(0), structType)));
                // A non-struct input gives an empty row scope, so the lambda body then sees only
                // its argument.
                Struct rowType = inputType.find(Struct.class).orElse(Struct.EMPTY_STRUCT);
                FunctionCall.Argument function = arguments.getRequiredArgument(functionCall, "function").getOrThrow();
                // The function argument must be a lambda literal, since its body is realized
                // directly rather than evaluated to a value.
                Lambda lambda = function.getExpression().isA(Lambda.class).orElseThrow(() -> new ProblemException(
                        TypeProblems.get().mismatch(function, Lambda.class, function.getExpression().getClass())));
                if (lambda.getArguments().size() != 1) {
                    throw new ProblemException(ExpressionProblems.get().lambdaArityError(lambda, lambda.getArguments().size(), 1));
                }
                // The lambda's scope is built from the row type and the lambda's argument name, so
                // its body can refer both to the argument and to the row's members, as in
                // map_struct(losses, v -> sum(v)).
                ScopedLambdaType lambdaType = new ScopedLambdaType(rowType, List.of(lambda.getArguments().get(0).getValue()));
                List<Struct> scopes = new ArrayList<>();
                List<RealizedAggregateExpression> aggregates = new ArrayList<>();
                Struct.StructBuilder result = new Struct.StructBuilder(struct.size());
                for (Struct.StructMember member : struct.getMembers()) {
                    Struct scope = lambdaType.buildCallingScopeType(
                            structType.isNullable() ? Nullable.of(member.getType()) : member.getType());
                    RealizedAggregateExpression aggregate = context.getExpressionRealizer()
                            .realizeAggregate(scope, lambda.getExpression()).getOrThrow(Problems.foundWith(lambda));
                    scopes.add(scope);
                    aggregates.add(aggregate);
                    result.add(member.getKey(), aggregate.getResultType());
                }
                Struct resultType = result.buildOr().get();
                // The supplier gives a new MemberAccumulator with fresh per-member accumulators
                // each time, while the realized expressions, scopes and types are shared by all of
                // them.
                return RealizedAggregateExpression.create(inputType, resultType, functionCall,
                        () -> new MemberAccumulator(structExpression, lambda, struct, scopes, resultType,
                                aggregates.stream().map(RealizedAggregateExpression::newAccumulator).collect(Collectors.toList())));
            });
        }
    }

    /**
     * Accumulates each member of a struct of each row in its own accumulator.
     */
    private static final class MemberAccumulator implements Accumulator {
        /**
         * Accumulators, scopes and the result members are all index-aligned with
         * struct.getMembers().
         */
        private final RealizedExpression structExpression;
        private final Lambda lambda;
        private final Struct struct;
        private final List<Struct> scopes;
        private final Struct resultType;
        private final List<Accumulator> accumulators;

        MemberAccumulator(RealizedExpression structExpression, Lambda lambda, Struct struct, List<Struct> scopes,
                Struct resultType, List<Accumulator> accumulators) {
            this.structExpression = structExpression;
            this.lambda = lambda;
            this.struct = struct;
            this.scopes = scopes;
            this.resultType = resultType;
            this.accumulators = accumulators;
        }

        @Override
        public void accumulate(Object input) {
            // The struct is evaluated per row and the lambda's scope is built from the row when it
            // is a tuple, else from an empty tuple. A null struct still reaches every member
            // accumulator, as a null value, so each accumulator sees every row.
            Tuple tuple = (Tuple) structExpression.evaluate(input);
            ScopedLambdaExpression function = new ScopedLambdaExpression(lambda,
                    input instanceof Tuple ? (Tuple) input : Tuple.EMPTY_TUPLE);
            for (int i = 0; i < accumulators.size(); i++) {
                Object value = tuple == null ? null : tuple.fetch(struct.getMembers().get(i));
                accumulators.get(i).accumulate(function.buildCallingScope(scopes.get(i), new Object[] {value}));
            }
        }

        /**
         * Combines pairwise by index, which holds because both sides come from the same realized
         * expression and so share member order; the other parts are shared, not copied.
         */
        @Override
        public Accumulator combine(Accumulator other) {
            List<Accumulator> combined = new ArrayList<>();
            for (int i = 0; i < accumulators.size(); i++) {
                combined.add(accumulators.get(i).combine(((MemberAccumulator) other).accumulators.get(i)));
            }
            return new MemberAccumulator(structExpression, lambda, struct, scopes, resultType, combined);
        }

        @Override
        public Object process() {
            // Processed results are taken in member order, so they line up with resultType's
            // members.
            return Tuple.ofValues(resultType, accumulators.stream().map(Accumulator::process).toArray());
        }

        @Override
        public boolean isEmpty() {
            // True only when every member's accumulator is empty, and true for a struct with no
            // members.
            return accumulators.stream().allMatch(Accumulator::isEmpty);
        }
    }

    private static final class MapList extends BaseRealizableFunction {

        MapList() {
            super(ArgumentList.fromArray(new FunctionArgument("list", RSList.create(Types.ANYTHING)),
                    new FunctionArgument("function", new LambdaType("element"))), RSList.create(Types.ANYTHING));
        }

        @Override
        public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
                List<Type> givenTypes) {
            if (givenTypes.size() != 2) {
                return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(2, givenTypes.size()));
            }
            return ProblemException.catching(() -> {
                RSList list = Nullable.strip(givenTypes.get(0)).find(RSList.class)
                        .orElseThrow(() -> new ProblemException(ArgsProblems.mismatch(arguments.get(0), givenTypes.get(0))));
                Lambda lambda = lambdaOf(functionCall, arguments, "function", givenTypes.get(1));
                ScopedLambdaType lambdaType = (ScopedLambdaType) givenTypes.get(1);
                // One scope type, from the list's element type, serves every element, so a single
                // realized body is evaluated per element. The result is a list of that body's
                // type: integers with element -> element gives a list of integers.
                Struct scope = lambdaType.buildCallingScopeType(list.getMemberType());
                RealizedExpression realized = context.getExpressionRealizer().realize(scope, lambda.getExpression())
                        .getOrThrow(Problems.foundWith(lambda));
                return TelberoFunction.create(this, List.of(list, lambdaType), RSList.create(realized.getResultType()),
                        args -> {
                            ScopedLambdaExpression function = (ScopedLambdaExpression) args.get(1);
                            // A new list is built in the input's order; an empty input gives an
                            // empty list.
                            List<Object> mapped = new ArrayList<>();
                            for (Object element : (List<?>) args.get(0)) {
                                mapped.add(realized.evaluate(function.buildCallingScope(scope, new Object[] {element})));
                            }
                            return mapped;
                        });
            });
        }
    }
}
