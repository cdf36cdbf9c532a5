/*
 * Declares the problems reported when a function's arguments are wrong: a wrong count, a wrong
 * type, an unknown keyword or option, an argument given twice, or a missing keyword. Callers
 * obtain the implementation through get and then call its factory methods.
 */
package nz.org.telbero.engine;

import com.google.common.collect.Range;

import java.util.List;

import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;

/**
 * Problems with the arguments given to a function.
 */
public interface ArgsProblems extends ProblemFactory {

    /**
     * Returns the implementation that Problems holds for this interface.
     */
    static ArgsProblems get() {
        return Problems.get(ArgsProblems.class);
    }

    /**
     * The value given for the argument is of a type it does not take.
     */
    static Problem mismatch(FunctionArgument argument, Type given) {
        // Takes the argument's name and expected type from its declaration.
        return get().typeMismatch(argument.getName(), argument.getType(), given);
    }

    Problem typeMismatch(String argument, Type expected, Type given);

    Problem wrongNumber(int expected, int given);

    /**
     * For example, apply_continuous with no arguments reports the closed range 2 to 3 and 0 given.
     */
    Problem wrongNumber(Range<Integer> expected, int given);

    Problem wrongNumberRange(int min, int max, int given);

    Problem noSuchArgument(String keyword, List<String> arguments);

    Problem givenTwice(String argument);

    Problem keywordRequired(int position);

    Problem noSuchOption(String option, List<String> options);
}
