/*
 * Factory methods that each return a `Problem` describing one kind of parse or meaning error with
 * its details. Callers obtain an implementation through `get()`, which asks `Problems.get` for one
 * by this interface's class. The lexer uses `unexpectedCharacter` and `unterminatedQuote`, passing
 * the location where the bad text starts.
 */
package nz.org.telbero.rl.ast;

import java.util.List;

import nz.org.telbero.dsl.SourceLocation;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;

/**
 * Problems with the text or the meaning of expressions.
 */
public interface ExpressionProblems extends ProblemFactory {

    /**
     * Looked up again on each call; no instance is held here.
     */
    static ExpressionProblems get() {
        return Problems.get(ExpressionProblems.class);
    }

    /**
     * The source could not be read as a thing of the given kind, e.g. a type.
     */
    static Problem cannotParse(Class<?> kind, String source) {
        // The kind is reported by the simple class name, without its package.
        return get().cannotParseAs(kind.getSimpleName(), source);
    }

    Problem cannotParseAs(String kind, String source);

    Problem unexpectedCharacter(String character, SourceLocation location);

    Problem unterminatedQuote(String quote, SourceLocation location);

    Problem unexpectedToken(String found, SourceLocation location, String expected);

    Problem lambdaArityError(Lambda lambda, int actual, int expected);

    Problem noSuchFunction(String name);

    Problem noSuchMember(String member, Type type);

    Problem memberNameRequired(Expression member);

    Problem noSuchParameter(String name);

    Problem lambdaNotAllowed(Lambda lambda);

    Problem aggregateOnly(String function);

    Problem noSuchOperator(String operator);

    Problem operatorNotApplicable(String operator, List<Type> types);

    Problem numberTooLarge(String number);
}
