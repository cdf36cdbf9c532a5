/*
 * Declares the kinds of problem shared across the engine; get obtains the implementation from
 * Problems.
 */
package nz.org.telbero.engine.problem;

import com.google.common.collect.Range;

import java.util.List;

import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;

/**
 * Problems that all parts of the engine raise.
 */
public interface GeneralProblems extends ProblemFactory {

    static GeneralProblems get() {
        return Problems.get(GeneralProblems.class);
    }

    Problem required(String name);

    /**
     * The range is a Guava Range, so either end may be open or unbounded.
     */
    Problem valueOutOfRange(String name, Number value, Range<?> range);

    Problem noSuchObjectExists(Object id, Class<?> kind);

    Problem nameAlreadyUsedBy(String name, Class<?> kind, Class<?> usedBy);

    Problem notAnOption(String given, Object parameter, List<String> options);
}
