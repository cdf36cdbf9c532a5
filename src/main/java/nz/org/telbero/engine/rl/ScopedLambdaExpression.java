package nz.org.telbero.engine.rl;

import lombok.Value;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.types.ScopedLambdaType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.ExpressionProblems;
import nz.org.telbero.rl.ast.Lambda;

/**
 * The value of a lambda given as an argument: the lambda and the values of the scope it was written in, which its
 * expression may use beside its arguments.  A function given one realizes the lambda's expression against
 * {@link nz.org.telbero.engine.types.ScopedLambdaType#buildCallingScopeType} and evaluates it against
 * {@link #buildCallingScope(Struct, Object[])}.
 */
@Value
public class ScopedLambdaExpression {

    Lambda expression;
    Tuple scope;

    /**
     * A tuple of the calling scope type: the argument values first, in order, then the values of the scope's members
     * of the same keys.
     */
    public Tuple buildCallingScope(Struct callingScopeType, Object[] args) {
        Tuple calling = new Tuple(callingScopeType);
        for (int i = 0; i < args.length; i++) {
            calling.set(callingScopeType.getMembers().get(i), args[i]);
        }
        for (int i = args.length; i < callingScopeType.size(); i++) {
            Struct.StructMember member = callingScopeType.getMembers().get(i);
            scope.getStruct().getMember(member.getKey()).ifPresent(m -> calling.set(member, scope.fetch(m)));
        }
        return calling;
    }

    /**
     * The body of the lambda given for an argument, realized for arguments of the given types against the scope that
     * its given type says it was written in; {@link #call(RealizedExpression, Object...)} evaluates it.
     *
     * @param name the argument's name, for problems
     * @throws ProblemException when the argument is not a lambda, or not one of as many arguments as types are given
     */
    public static RealizedExpression realizeBody(RealizationContext context, String name, Expression given,
            Type givenType, Type... argTypes) throws ProblemException {
        if (!(givenType instanceof ScopedLambdaType) || !(given instanceof Lambda)) {
            throw new ProblemException(TypeProblems.get().mismatch(name, "a lambda", givenType));
        }
        Lambda lambda = (Lambda) given;
        if (lambda.getArguments().size() != argTypes.length) {
            throw new ProblemException(
                    ExpressionProblems.get().lambdaArityError(lambda, lambda.getArguments().size(), argTypes.length));
        }
        return context.getExpressionRealizer()
                .realize(((ScopedLambdaType) givenType).buildCallingScopeType(argTypes), lambda.getExpression())
                .getOrThrow(Problems.foundWith(lambda));
    }

    /**
     * The value of a body that {@link #realizeBody} realized, for the argument values.
     */
    public Object call(RealizedExpression body, Object... args) {
        return body.evaluate(buildCallingScope((Struct) body.getInputType(), args));
    }
}
