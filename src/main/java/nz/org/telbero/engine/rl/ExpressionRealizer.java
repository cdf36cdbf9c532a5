/*
 * Turns parsed expressions into evaluators by visiting the syntax tree once, at realize time. For
 * each node, the Realizer visitor returns the node's type and an Evaluator closure. A problem
 * found anywhere aborts the walk with the private Failure exception, which realize turns back into
 * a failed result. Function calls and operators share one path: it orders the arguments, lets the
 * function realize itself for the given types, and sets up coercers and null propagation.
 * Aggregate expressions are first rewritten so that each aggregation call becomes a member of a
 * combined struct and is realized on its own; then a GroupAccumulator feeds the group's first row
 * and the aggregate results into the rewritten expression.
 */
package nz.org.telbero.engine.rl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.Reference;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BuiltinFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.rl.agg.AggregationFunction;
import nz.org.telbero.engine.rl.agg.RealizedAggregateExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.ScopedLambdaType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.types.eqrule.Coercer;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.TokenTypes;
import nz.org.telbero.rl.ast.BinaryOperation;
import nz.org.telbero.rl.ast.Constant;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.ExpressionProblems;
import nz.org.telbero.rl.ast.ExpressionVisitor;
import nz.org.telbero.rl.ast.FunctionCall;
import nz.org.telbero.rl.ast.Lambda;
import nz.org.telbero.rl.ast.ListDeclaration;
import nz.org.telbero.rl.ast.ParameterToken;
import nz.org.telbero.rl.ast.PropertyAccess;
import nz.org.telbero.rl.ast.StructDeclaration;
import nz.org.telbero.rl.ast.UnaryOperation;

/**
 * Realizes expressions against the type of their input: checks their types, finds the functions they call in the
 * project's function set (the operators among them) and makes what evaluates them.  Problems with an expression
 * come back as problems.
 *
 * <p>The input is a tuple when its type is a struct, whose members are what a property access starts from; other
 * input types give an expression no members to use.  A call's arguments are put in the order of the function's
 * arguments (those given by name at their position), a lambda argument is given as a
 * {@link ScopedLambdaExpression} of a {@link ScopedLambdaType}, and each value is coerced to the type the realized
 * function takes.  A value of a nullable type given for an argument that is not nullable makes the result null
 * when it is null, and the result's type nullable.
 */
public class ExpressionRealizer {

    /**
     * The context supplies the project's function set and type set, and the parameter expressions.
     */
    private final RealizationContext context;

    public ExpressionRealizer(RealizationContext context) {
        this.context = context;
    }

    /**
     * The source parsed, or the problem with it.
     */
    public static ResultOrProblems<Expression> parse(String source) {
        try {
            return ResultOrProblems.of(ExpressionParser.parseString(source));
        } catch (TelberoException e) {
            return ResultOrProblems.failed(Problems.caught(e));
        }
    }

    public ResultOrProblems<RealizedExpression> realize(Type inputType, Expression expression) {
        // An input type without a struct gives an empty scope, so any member access from the input
        // fails as no such member.
        Struct scope = inputType.find(Struct.class).orElse(Struct.EMPTY_STRUCT);
        try {
            // The whole tree is compiled here, and evaluation later only runs the closures.
            Compiled compiled = expression.accept(new Realizer(scope), null);
            return ResultOrProblems.of(new Realized(expression, inputType, compiled.type, compiled.evaluator));
        } catch (Failure e) {
            // Failure carries the single problem from wherever in the tree it was thrown.
            return ResultOrProblems.failed(e.problem);
        }
    }

    /**
     * The source parsed and realized.
     */
    public ResultOrProblems<RealizedExpression> realize(Type inputType, String source) {
        return parse(source).flatMap(expression -> realize(inputType, expression));
    }

    /**
     * Realizes an expression that uses no input, whose value {@link RealizedExpression#evaluateConstant()} gives.
     */
    public ResultOrProblems<RealizedExpression> realizeConstant(Expression expression) {
        return realize(Struct.EMPTY_STRUCT, expression);
    }

    /**
     * Realizes an expression that aggregates rows of the input type.  A call of an aggregation function is realized
     * by that function.  In any other expression, each call of an aggregation function (outside another one) stands
     * for its result, and the rest of the expression is evaluated once per group, with the members of the group's
     * first row, e.g. {@code {region, sum(loss) / count(loss) as mean}}.
     */
    public ResultOrProblems<RealizedAggregateExpression> realizeAggregate(Type inputType, Expression expression) {
        if (expression instanceof FunctionCall) {
            // Only a call that is itself an aggregation is handed whole to its function: sum(loss)
            // is, but sum(loss) / 2 goes through the rewrite below.
            Optional<AggregationFunction> aggregation = findAggregation((FunctionCall) expression);
            if (aggregation.isPresent()) {
                return aggregation.get().realize(context, inputType, (FunctionCall) expression)
                        .composeFailure(Problems.foundWith(expression));
            }
        }
        Struct scope = inputType.find(Struct.class).orElse(Struct.EMPTY_STRUCT);
        List<FunctionCall> aggregates = new ArrayList<>();
        Expression rewritten;
        try {
            // Rewriting also fills aggregates in the order the calls are met, so the call at index
            // i matches the member named memberName(scope, i).
            rewritten = expression.accept(new AggregateRewriter(scope, aggregates), null);
        } catch (Failure e) {
            return ResultOrProblems.failed(e.problem);
        }
        List<RealizedAggregateExpression> realizedAggregates = new ArrayList<>();
        // The combined type holds the scope's members, then one member per aggregate;
        // GroupAccumulator.process depends on this layout.
        Struct.StructBuilder combined = new Struct.StructBuilder(scope.size() + aggregates.size());
        scope.getMembers().forEach(m -> combined.add(m.getKey(), m.getType()));
        for (int i = 0; i < aggregates.size(); i++) {
            // Each collected expression is a call of an aggregation function, so this recursion
            // takes the first branch and is realized by that function.
            ResultOrProblems<RealizedAggregateExpression> realized = realizeAggregate(inputType, aggregates.get(i));
            // The first aggregate that fails stops the realization with its problems.
            if (!realized.isPresent()) {
                return ResultOrProblems.failed(realized.getProblems());
            }
            realizedAggregates.add(realized.get());
            combined.add(AggregateRewriter.memberName(scope, i), realized.get().getResultType());
        }
        // get expects unique member names; each aggregate's name is chosen to differ from the
        // scope's members.
        Struct combinedType = combined.buildOr().get();
        // The supplier builds a new GroupAccumulator with fresh aggregate accumulators on each
        // call, so groups don't share state.
        return realize(combinedType, rewritten).map(realized -> RealizedAggregateExpression.create(inputType,
                realized.getResultType(), expression, () -> new GroupAccumulator(scope, combinedType, realized,
                        realizedAggregates.stream().map(RealizedAggregateExpression::newAccumulator).collect(Collectors.toList()))));
    }

    /**
     * The aggregation function that the call calls, if it calls one.
     */
    private Optional<AggregationFunction> findAggregation(FunctionCall call) {
        // An unknown name gives no aggregation here; the Realizer reports it later as no such
        // function.
        Object function = context.getProject().getFunctionSet().getOr(call.getIdentifier().getValue()).orElse(null);
        // Builtin wrappers are unwrapped until a non-builtin function is reached, so a builtin
        // aggregation is still recognised.
        while (function instanceof BuiltinFunction) {
            function = ((BuiltinFunction) function).getDelegate();
        }
        return function instanceof AggregationFunction ? Optional.of((AggregationFunction) function) : Optional.empty();
    }

    private static class Failure extends RuntimeException {
        private final Problem problem;

        Failure(Problem problem) {
            // With suppression and stack traces turned off, the exception is cheap to throw as a
            // signal that carries a problem.
            super(problem.toString(), null, false, false);
            this.problem = problem;
        }
    }

    private interface Evaluator {
        /**
         * Evaluates a compiled node against one input, which is the tuple or other value given to
         * the realized expression.
         */
        Object evaluate(Object input);
    }

    private static class Compiled {
        private final Type type;
        private final Evaluator evaluator;

        Compiled(Type type, Evaluator evaluator) {
            this.type = type;
            this.evaluator = evaluator;
        }
    }

    private static class Realized implements RealizedExpression {
        @Getter private final Expression expression;
        @Getter private final Type inputType;
        @Getter private final Type resultType;
        private final Evaluator evaluator;

        Realized(Expression expression, Type inputType, Type resultType, Evaluator evaluator) {
            this.expression = expression;
            this.inputType = inputType;
            this.resultType = resultType;
            this.evaluator = evaluator;
        }

        @Override
        public Object evaluate(Object input) {
            return evaluator.evaluate(input);
        }

        @Override
        public String toString() {
            return String.format("%s: %s", expression.toSource(), resultType);
        }
    }

    /**
     * Compiles expressions against the members of a scope.
     */
    private class Realizer implements ExpressionVisitor<Compiled, Void> {

        private final Struct scope;

        Realizer(Struct scope) {
            this.scope = scope;
        }

        @Override
        public Compiled visit(Constant expression, Void data) {
            String value = expression.getToken().getValue();
            // Literal values are parsed once here, and each closure returns the same object every
            // time it is evaluated.
            switch ((TokenTypes) expression.getToken().type) {
                case INTEGER:
                    try {
                        Long number = Long.parseLong(value);
                        return new Compiled(Types.INTEGER, input -> number);
                    } catch (NumberFormatException e) {
                        // An integer literal outside the long range is reported as a problem
                        // rather than read as floating point.
                        throw new Failure(ExpressionProblems.get().numberTooLarge(value));
                    }
                case FLOAT:
                    Double floating = Double.parseDouble(value);
                    return new Compiled(Types.FLOATING, input -> floating);
                case TEXT:
                    return new Compiled(Types.TEXT, input -> value);
                case TRUE:
                    return new Compiled(Types.BOOLEAN, input -> Boolean.TRUE);
                case FALSE:
                    return new Compiled(Types.BOOLEAN, input -> Boolean.FALSE);
                default:
                    // Any other constant token evaluates to null, typed as nullable anything.
                    return new Compiled(Nullable.ANYTHING, input -> null);
            }
        }

        @Override
        public Compiled visit(PropertyAccess expression, Void data) {
            // Without a receiver, the access starts from the input itself, typed as the scope.
            Compiled compiled = expression.getReceiver().map(r -> r.accept(this, null))
                    .orElse(new Compiled(scope, input -> input));
            for (nz.org.telbero.dsl.Token identifier : expression.getIdentifiers()) {
                Type type = compiled.type;
                // Each identifier steps one member deeper. A nullable owner is stripped to find
                // the member and also makes the member's type nullable, because a null owner
                // yields null; for example, with a nullable struct a, a.b is nullable even when b
                // is not.
                Struct.StructMember member = Nullable.strip(type).find(Struct.class)
                        .flatMap(struct -> struct.getMember(identifier.getValue()))
                        .orElseThrow(() -> new Failure(ExpressionProblems.get().noSuchMember(identifier.getValue(), type)));
                Evaluator owner = compiled.evaluator;
                compiled = new Compiled(type.isNullable() ? Nullable.of(member.getType()) : member.getType(), input -> {
                    Object tuple = owner.evaluate(input);
                    // The member found at realize time is passed to fetch, so the lookup by name
                    // happens only once.
                    return tuple == null ? null : ((Tuple) tuple).fetch(member);
                });
            }
            return compiled;
        }

        @Override
        public Compiled visit(FunctionCall expression, Void data) {
            String name = expression.getIdentifier().getValue();
            Reference<IdentifiedFunction> reference = context.getProject().getFunctionSet().getReference(name)
                    .orElseThrow(() -> new Failure(ExpressionProblems.get().noSuchFunction(name)));
            // A name that is known but whose definition failed reports that definition's problems.
            if (!reference.getResult().isPresent()) {
                throw new Failure(Problems.foundWith(IdentifiedFunction.class, name,
                        reference.getResult().getProblems().toArray(new Problem[0])));
            }
            IdentifiedFunction function = reference.getResult().get();
            return call(function, expression, arrange(function.getArguments(), expression), expression);
        }

        /**
         * The call's argument expressions in the order of the function's arguments.  Without declared arguments, those
         * given by name follow the others, as they were written.
         */
        private List<Expression> arrange(ArgumentList declared, FunctionCall call) {
            List<FunctionCall.Argument> given = call.getArguments();
            // There are enough slots for the longer of the declared and given lists, so extra
            // positional arguments are kept and later rejected by the count check in call.
            Expression[] slots = new Expression[Math.max(declared.size(), given.size())];
            boolean keywordSeen = false;
            for (int i = 0; i < given.size(); i++) {
                FunctionCall.Argument argument = given.get(i);
                int slot = i;
                if (argument.getName().isPresent()) {
                    keywordSeen = true;
                    String keyword = argument.getName().get();
                    if (declared.size() > 0) {
                        // An unknown keyword gets a problem listing the declared argument names.
                        slot = declared.find(keyword).orElseThrow(() -> new Failure(ArgsProblems.get().noSuchArgument(keyword,
                                declared.asList().stream().map(FunctionArgument::getName).collect(Collectors.toList()))))
                                .getIndex();
                    }
                    // This also catches a keyword naming a slot already filled by position; for
                    // example, f(1, a: 2) is given twice when a is the first argument.
                    if (slots[slot] != null) {
                        throw new Failure(ArgsProblems.get().givenTwice(keyword));
                    }
                } else if (keywordSeen) {
                    // Once a keyword has been used, a later positional argument is rejected, and
                    // the problem counts arguments from one.
                    throw new Failure(ArgsProblems.get().keywordRequired(i + 1));
                }
                slots[slot] = argument.getExpression();
            }
            int count = slots.length;
            // Trailing empty slots are dropped, leaving omitted trailing arguments to the
            // function. A gap before the last given argument is reported as required: with
            // declared a, b, c, f(c: 3) reports a.
            while (count > 0 && slots[count - 1] == null) {
                count--;
            }
            for (int i = 0; i < count; i++) {
                if (slots[i] == null) {
                    throw new Failure(GeneralProblems.get().required(declared.get(i).getName()));
                }
            }
            // Arrays.asList gives a fixed-size view of the array.
            return Arrays.asList(slots).subList(0, count);
        }

        /**
         * Realizes the function for the types of the arguments and compiles the call.  Problems are given as found
         * with the expression shown.
         */
        private Compiled call(IdentifiedFunction function, FunctionCall call, List<Expression> arguments,
                Expression shown) {
            List<Type> givenTypes = new ArrayList<>();
            List<Evaluator> evaluators = new ArrayList<>();
            for (Expression argument : arguments) {
                // Lambdas are not compiled here. Their type records the scope and the parameter
                // names, and their value wraps the lambda with the current input tuple, or with an
                // empty tuple of the scope when the input is not a tuple.
                if (argument instanceof Lambda) {
                    Lambda lambda = (Lambda) argument;
                    givenTypes.add(new ScopedLambdaType(scope, lambda.getArguments().stream()
                            .map(nz.org.telbero.dsl.Token::getValue).collect(Collectors.toList())));
                    evaluators.add(input -> new ScopedLambdaExpression(lambda,
                            input instanceof Tuple ? (Tuple) input : new Tuple(scope)));
                } else {
                    Compiled compiled = argument.accept(this, null);
                    givenTypes.add(compiled.type);
                    evaluators.add(compiled.evaluator);
                }
            }
            // Only realizable functions see the given types; any other function is used as it is.
            ResultOrProblems<TelberoFunction> realizing = function instanceof RealizableFunction
                    ? ((RealizableFunction) function).realize(context, call, givenTypes) : ResultOrProblems.of(function);
            if (!realizing.isPresent()) {
                throw new Failure(Problems.foundWith(shown, realizing.getProblems()));
            }
            TelberoFunction realized = realizing.get();
            List<Type> expectedTypes = realized.getArgumentTypes();
            // The count is checked after realizing, because a realizable function picks its
            // argument types from the given ones.
            if (expectedTypes.size() != givenTypes.size()) {
                throw new Failure(Problems.foundWith(shown,
                        ArgsProblems.get().wrongNumber(expectedTypes.size(), givenTypes.size())));
            }
            Coercer[] coercers = new Coercer[givenTypes.size()];
            boolean[] nullPropagating = new boolean[givenTypes.size()];
            boolean nullable = false;
            for (int i = 0; i < givenTypes.size(); i++) {
                // TypeMatch decides, for each argument, the coercer and whether a null value
                // short-circuits the call.
                Optional<TypeMatch> match = TypeMatch.find(context.getProject().getTypeSet(), givenTypes.get(i),
                        expectedTypes.get(i));
                if (match.isEmpty()) {
                    // Arguments beyond the declared list are named by position, such as arg3.
                    String argument = i < function.getArguments().size() ? function.getArguments().get(i).getName()
                            : "arg" + (i + 1);
                    throw new Failure(Problems.foundWith(shown,
                            ArgsProblems.get().typeMismatch(argument, expectedTypes.get(i), givenTypes.get(i))));
                }
                coercers[i] = match.get().getCoercer();
                nullPropagating[i] = match.get().isNullPropagating();
                nullable |= nullPropagating[i];
            }
            // A single null-propagating argument is enough to make the result type nullable.
            Type returnType = nullable ? Nullable.of(realized.getReturnType()) : realized.getReturnType();
            return new Compiled(returnType, input -> {
                List<Object> values = new ArrayList<>(evaluators.size());
                // Arguments are evaluated left to right, and evaluation stops at the first
                // propagating null without evaluating the rest. A null that does not propagate
                // reaches the function as null, without coercion.
                for (int i = 0; i < coercers.length; i++) {
                    Object value = evaluators.get(i).evaluate(input);
                    if (value == null && nullPropagating[i]) {
                        return null;
                    }
                    values.add(value == null ? null : coercers[i].apply(value));
                }
                return realized.call(values);
            });
        }

        @Override
        public Compiled visit(StructDeclaration expression, Void data) {
            Struct.StructBuilder builder = new Struct.StructBuilder(expression.getMembers().size());
            List<Evaluator> evaluators = new ArrayList<>();
            for (StructDeclaration.Member member : expression.getMembers()) {
                // Every member needs a name here, and the struct keeps the members in the order
                // they are written.
                String key = member.getKey()
                        .orElseThrow(() -> new Failure(ExpressionProblems.get().memberNameRequired(member.getExpression())));
                Compiled compiled = member.getExpression().accept(this, null);
                builder.add(key, compiled.type);
                evaluators.add(compiled.evaluator);
            }
            // If building the struct fails, those problems are reported against the whole
            // declaration.
            ResultOrProblems<Struct> built = builder.buildOr();
            if (!built.isPresent()) {
                throw new Failure(Problems.foundWith(expression, built.getProblems()));
            }
            Struct struct = built.get();
            return new Compiled(struct, input -> {
                // The values follow the declared member order, the same order as the builder's
                // members.
                Object[] values = new Object[evaluators.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = evaluators.get(i).evaluate(input);
                }
                return Tuple.ofValues(struct, values);
            });
        }

        /**
         * The list's type is a list of the common type of its elements (see {@link TypeMatch#commonType}).
         */
        @Override
        public Compiled visit(ListDeclaration expression, Void data) {
            List<Compiled> elements = expression.getElements().stream().map(e -> e.accept(this, null))
                    .collect(Collectors.toList());
            // An empty list has ANYTHING as its element type; otherwise the element types are
            // merged through the project's type set.
            Type memberType = elements.isEmpty() ? Types.ANYTHING : TypeMatch.commonType(
                    context.getProject().getTypeSet(), elements.stream().map(e -> e.type).collect(Collectors.toList()));
            // get expects an equivalence coercer from each element's type to the common type.
            List<Coercer> coercers = elements.stream()
                    .map(e -> context.getProject().getTypeSet().findEquivalenceCoercer(e.type, memberType).get())
                    .collect(Collectors.toList());
            return new Compiled(RSList.create(memberType), input -> {
                List<Object> values = new ArrayList<>(elements.size());
                for (int i = 0; i < elements.size(); i++) {
                    Object value = elements.get(i).evaluator.evaluate(input);
                    // Null elements stay null and skip coercion.
                    values.add(value == null ? null : coercers.get(i).apply(value));
                }
                return values;
            });
        }

        @Override
        public Compiled visit(Lambda expression, Void data) {
            // A lambda is allowed only directly as a function argument, which call handles without
            // visiting it.
            throw new Failure(ExpressionProblems.get().lambdaNotAllowed(expression));
        }

        @Override
        public Compiled visit(ParameterToken expression, Void data) {
            // A parameter's expression is compiled in place against the same scope, once for each
            // place it is used.
            return context.getParameter(expression.getValue())
                    .orElseThrow(() -> new Failure(ExpressionProblems.get().noSuchParameter(expression.getValue())))
                    .accept(this, null);
        }

        @Override
        public Compiled visit(BinaryOperation expression, Void data) {
            return operation(expression, expression.getOperator(), List.of(expression.getLhs(), expression.getRhs()));
        }

        @Override
        public Compiled visit(UnaryOperation expression, Void data) {
            return operation(expression, expression.getOperator(), List.of(expression.getOperand()));
        }

        /**
         * An operator is the function of the project's function set whose id is the operator.
         */
        private Compiled operation(Expression expression, nz.org.telbero.dsl.Token operator, List<Expression> operands) {
            // The operator is looked up by its symbol and realized through a call built from its
            // operands. Operators therefore get the same argument checks, coercion and null
            // propagation as named functions, with problems shown against the operator expression.
            IdentifiedFunction function = context.getProject().getFunctionSet().getOr(operator.getValue())
                    .orElseThrow(() -> new Failure(ExpressionProblems.get().noSuchOperator(operator.getValue())));
            FunctionCall call = new FunctionCall(operator,
                    operands.stream().map(FunctionCall.Argument::new).collect(Collectors.toList()),
                    operator);
            return call(function, call, operands, expression);
        }
    }

    /**
     * Replaces each call of an aggregation function (outside another one) with a member holding its result, named
     * by {@link #memberName(Struct, int)}, and collects the calls.  Parameters are replaced by their expressions.
     */
    private class AggregateRewriter implements ExpressionVisitor<Expression, Void> {

        private final Struct scope;
        private final List<FunctionCall> aggregates;

        AggregateRewriter(Struct scope, List<FunctionCall> aggregates) {
            this.scope = scope;
            this.aggregates = aggregates;
        }

        /**
         * The name of the member holding the result of the given aggregate: one that no member of the scope has.
         */
        static String memberName(Struct scope, int index) {
            // Underscores are added in front until the name is free; for example, a scope that has
            // _aggregate0 gets __aggregate0.
            String name = "_aggregate" + index;
            while (scope.getMember(name).isPresent()) {
                name = "_" + name;
            }
            return name;
        }

        private List<Expression> rewrite(List<Expression> expressions) {
            // Each expression is rewritten in order, keeping the list's order.
            return expressions.stream().map(e -> e.accept(this, null)).collect(Collectors.toList());
        }

        @Override
        public Expression visit(Constant expression, Void data) {
            return expression;
        }

        @Override
        public Expression visit(PropertyAccess expression, Void data) {
            // Receivers are rewritten but identifiers are kept, so an access without a receiver
            // still reads the group's row.
            return new PropertyAccess(expression.getReceiver().map(r -> r.accept(this, null)), expression.getIdentifiers());
        }

        @Override
        public Expression visit(FunctionCall expression, Void data) {
            // The arguments of an aggregation call are not visited, so a nested aggregation stays
            // inside it. The member name uses the index this call has just taken in aggregates.
            if (findAggregation(expression).isPresent()) {
                aggregates.add(expression);
                return new PropertyAccess(Optional.empty(),
                        List.of(TokenTypes.identToken(memberName(scope, aggregates.size() - 1))));
            }
            // Any other call is rebuilt with rewritten arguments, keeping their keywords and the
            // closing token.
            return new FunctionCall(expression.getIdentifier(), expression.getArguments().stream()
                    .map(a -> new FunctionCall.Argument(a.getKeyword(), a.getExpression().accept(this, null)))
                    .collect(Collectors.toList()), expression.getClosingToken());
        }

        @Override
        public Expression visit(StructDeclaration expression, Void data) {
            List<StructDeclaration.Member> members = new ArrayList<>();
            for (StructDeclaration.Member member : expression.getMembers()) {
                // The name is checked here because the rebuilt member is always given a name
                // token.
                if (member.getKey().isEmpty()) {
                    throw new Failure(ExpressionProblems.get().memberNameRequired(member.getExpression()));
                }
                members.add(new StructDeclaration.Member(Optional.of(TokenTypes.identToken(member.getKey().get())),
                        member.getExpression().accept(this, null)));
            }
            // The rebuilt declaration reuses the original's bracket tokens, which get expects to
            // be present.
            return new StructDeclaration(expression.getBoundary().get().getLeft(), members,
                    expression.getBoundary().get().getRight());
        }

        @Override
        public Expression visit(ListDeclaration expression, Void data) {
            return new ListDeclaration(expression.getBoundary().get().getLeft(), rewrite(expression.getElements()),
                    expression.getBoundary().get().getRight());
        }

        @Override
        public Expression visit(Lambda expression, Void data) {
            // Lambda bodies are rewritten too, so an aggregation call inside a lambda is also
            // collected.
            return new Lambda(expression.getStart(), expression.getArguments(),
                    expression.getExpression().accept(this, null));
        }

        @Override
        public Expression visit(ParameterToken expression, Void data) {
            // Known parameters are inlined so that aggregation calls inside them are found.
            // Unknown ones are left in place for the Realizer to report.
            return context.getParameter(expression.getValue()).map(e -> e.accept(this, null)).orElse(expression);
        }

        @Override
        public Expression visit(BinaryOperation expression, Void data) {
            return new BinaryOperation(expression.getLhs().accept(this, null), expression.getOperator(),
                    expression.getRhs().accept(this, null));
        }

        @Override
        public Expression visit(UnaryOperation expression, Void data) {
            return new UnaryOperation(expression.getOperator(), expression.getOperand().accept(this, null));
        }
    }

    /**
     * The accumulator of an expression of aggregates: the first row of the group, and an accumulator for each
     * aggregate.
     */
    private static class GroupAccumulator implements nz.org.telbero.engine.rl.agg.Accumulator {

        private final Struct scope;
        private final Struct combinedType;
        private final RealizedExpression realized;
        private final List<nz.org.telbero.engine.rl.agg.Accumulator> accumulators;
        /**
         * The first row seen; it stays null while the group is empty.
         */
        private Tuple first;

        GroupAccumulator(Struct scope, Struct combinedType, RealizedExpression realized,
                List<nz.org.telbero.engine.rl.agg.Accumulator> accumulators) {
            this.scope = scope;
            this.combinedType = combinedType;
            this.realized = realized;
            this.accumulators = accumulators;
        }

        @Override
        public void accumulate(Object input) {
            if (first == null) {
                // An input that is not a tuple is stood in for by an empty tuple of the scope, so
                // the group still counts as not empty.
                first = input instanceof Tuple ? (Tuple) input : new Tuple(scope);
            }
            // Every aggregate accumulator sees every row, including the first.
            accumulators.forEach(a -> a.accumulate(input));
        }

        @Override
        public nz.org.telbero.engine.rl.agg.Accumulator combine(nz.org.telbero.engine.rl.agg.Accumulator other) {
            // Only another GroupAccumulator of the same expression can be combined, and its
            // accumulators are combined with these pairwise by index.
            GroupAccumulator rhs = (GroupAccumulator) other;
            List<nz.org.telbero.engine.rl.agg.Accumulator> combined = new ArrayList<>();
            for (int i = 0; i < accumulators.size(); i++) {
                combined.add(accumulators.get(i).combine(rhs.accumulators.get(i)));
            }
            GroupAccumulator result = new GroupAccumulator(scope, combinedType, realized, combined);
            // The left side's first row wins, so combining in row order keeps the earliest row.
            result.first = first != null ? first : rhs.first;
            return result;
        }

        @Override
        public Object process() {
            // The input is filled in the combined type's layout: the scope's members by index,
            // then each aggregate's result after them.
            Tuple input = new Tuple(combinedType);
            for (int i = 0; i < scope.size(); i++) {
                // An empty group gives null for every scope member.
                input.set(combinedType.getMembers().get(i), first == null ? null : first.fetch(scope.getMembers().get(i)));
            }
            for (int i = 0; i < accumulators.size(); i++) {
                input.set(combinedType.getMembers().get(scope.size() + i), accumulators.get(i).process());
            }
            return realized.evaluate(input);
        }

        @Override
        public boolean isEmpty() {
            return first == null;
        }
    }
}
