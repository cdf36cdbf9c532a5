package nz.org.telbero.wizard.ask;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.bld.IncrementalBuildState;

/**
 * Ask the user a question.
 */
public interface Asker {

    /**
     * Decides whether this asker handles the question at the given build state.
     */
    boolean canAsk(IncrementalBuildState buildState, Question question);

    /**
     * Returns the user's raw value, not yet bound to the question's parameter type.
     */
    public ResultOrProblems<Object> askUnbound(AskRequest request);

    // TODO: something which takes an object, with supported attributes and can recursive ask various sub-questions
    // TODO: exit when quit

}
