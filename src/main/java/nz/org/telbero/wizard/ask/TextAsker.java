package nz.org.telbero.wizard.ask;

import nz.org.telbero.engine.i18n.TranslationContext;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.wizard.Answer;
import nz.org.telbero.wizard.CliPrompter;
import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.bld.IncrementalBuildState;

/**
 * Asks any question by the text that the user types, bound to the question's parameter type.  An empty answer to a
 * required question is a problem.
 */
public class TextAsker extends BaseAsker {

    public TextAsker(TranslationContext translationContext) {
        super(translationContext);
    }

    @Override
    public boolean canAsk(IncrementalBuildState buildState, Question question) {
        return true;
    }

    @Override
    public ResultOrProblems<Answer.Response> ask(AskRequest request) {
        CliPrompter prompter = request.getCliPrompter();
        String text = prompter.readlineWithTitle(prompter.getPrompt(request.getQuestion()));
        if (text.isEmpty() && request.getQuestion().isRequired()) {
            return ResultOrProblems.failed(GeneralProblems.get().required(request.getQuestion().getId()));
        }
        return request.bind(text);
    }
}
