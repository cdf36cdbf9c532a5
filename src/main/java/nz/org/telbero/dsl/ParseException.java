package nz.org.telbero.dsl;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.problem.Problem;

/**
 * Thrown when the tokens of source text do not follow the grammar of the language.
 */
public class ParseException extends TelberoException {

    public ParseException(Problem problem) {
        super(problem);
    }
}
