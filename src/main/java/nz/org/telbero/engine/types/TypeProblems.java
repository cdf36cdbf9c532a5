package nz.org.telbero.engine.types;

import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;

/**
 * Problems with types and the values given for them.
 */
public interface TypeProblems extends ProblemFactory {

    static TypeProblems get() {
        return Problems.get(TypeProblems.class);
    }

    /**
     * What was given (an argument, a value) is not of the expected type or kind.
     */
    Problem mismatch(Object what, Object expected, Object actual);

    Problem couldNotCoerce(Type from, Type to);

    Problem duplicateKey(String key);
}
