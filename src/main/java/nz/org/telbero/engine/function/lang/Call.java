/*
 * Realizes a call whose first argument picks the function and whose other arguments are passed on
 * to it. When the first argument's type is a lambda, its body is realized against the types of the
 * remaining arguments, and each evaluation calls the lambda value with their values. Otherwise the
 * first argument must be constant text. A call to the function of that name is then realized over
 * a struct of the remaining arguments named arg1, arg2 and so on, and each evaluation fills that
 * struct with their values.
 */
package nz.org.telbero.engine.function.lang;

import com.google.common.collect.Range;

import java.util.List;
import java.util.Optional;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.ScopedLambdaExpression;
import nz.org.telbero.engine.types.ScopedLambdaType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Text;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.TokenTypes;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.FunctionCall;
import nz.org.telbero.rl.ast.PropertyAccess;

/**
 * {@code call(function, arg, ...)}: the function called with the arguments that follow it.  The function is a
 * lambda, e.g. {@code call(x -> x * 2, 3)}, or the name of one as constant text, e.g. {@code call('abs', -2)}.
 */
public class Call extends BaseRealizableFunction {

    public Call() {
        super(ArgumentList.fromArray(new FunctionArgument("function", Types.ANYTHING)), Types.ANYTHING);
    }

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        // The function argument is required, so a call with no arguments fails here before any
        // expression is looked at.
        if (givenTypes.isEmpty()) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(Range.atLeast(1), 0));
        }
        return ProblemException.catching(() -> {
            Expression function = arguments.getRequiredArgument(functionCall, "function").getOrThrow().getExpression();
            // The types after the first belong to the arguments that are passed on; call(f, 1,
            // 'a') gives two.
            Type[] argTypes = givenTypes.subList(1, givenTypes.size()).toArray(new Type[0]);
            if (givenTypes.get(0) instanceof ScopedLambdaType) {
                // The lambda body is realized once, here, so an evaluation only has to bind the
                // argument values.
                RealizedExpression body = ScopedLambdaExpression.realizeBody(context, "function", function,
                        givenTypes.get(0), argTypes);
                return TelberoFunction.create(this, givenTypes, body.getResultType(),
                        args -> ((ScopedLambdaExpression) args.get(0)).call(body, args.subList(1, args.size()).toArray()));
            }
            // The name must be a constant because the named function is realized here, once, not
            // looked up at each evaluation.
            ResultOrProblems<RealizedExpression> name = context.getExpressionRealizer().realizeConstant(function);
            if (!name.isPresent() || !(name.get().getResultType() instanceof Text)) {
                throw new ProblemException(TypeProblems.get().mismatch("function",
                        "a lambda, or the name of a function as constant text", givenTypes.get(0)));
            }
            // the named function is called with members of a struct of the arguments
            Struct.StructBuilder scopeBuilder = new Struct.StructBuilder(argTypes.length);
            FunctionCall.Argument[] callArguments = new FunctionCall.Argument[argTypes.length];
            // For call('abs', -2) this builds the scope {arg1} and the call abs(arg1), so the
            // named function sees ordinary member accesses.
            for (int i = 0; i < argTypes.length; i++) {
                scopeBuilder.add("arg" + (i + 1), argTypes[i]);
                callArguments[i] = new FunctionCall.Argument(
                        new PropertyAccess(Optional.empty(), List.of(TokenTypes.identToken("arg" + (i + 1)))));
            }
            Struct scope = scopeBuilder.buildOr().get();
            RealizedExpression realized = context.getExpressionRealizer().realize(scope,
                    FunctionCall.create((String) name.get().evaluateConstant(), List.of(callArguments))).getOrThrow();
            // The first value, the name or lambda, is dropped, and the rest fill the scope in
            // order, matching arg1 to argN.
            return TelberoFunction.create(this, givenTypes, realized.getResultType(),
                    args -> realized.evaluate(Tuple.ofValues(scope, args.subList(1, args.size()).toArray())));
        });
    }
}
