package nz.org.telbero.dsl;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.problem.Problem;

/**
 * Thrown when source text holds something that is not a token of the language.
 */
public class LexerException extends TelberoException {

    public LexerException(Problem problem) {
        super(problem);
    }
}
