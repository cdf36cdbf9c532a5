package nz.org.telbero.wizard;

import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;

/**
 * Problems of the wizard and of the models it saves.
 */
public interface WizardProblems extends ProblemFactory {

    static WizardProblems get() {
        return Problems.get(WizardProblems.class);
    }

    /**
     * The answers of a saved wizard model can not be replayed.
     */
    Problem configError();
}
