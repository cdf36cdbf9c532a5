package nz.org.telbero.wizard.ask;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.i18n.TranslationContext;
import nz.org.telbero.wizard.Answer;
import nz.org.telbero.wizard.CliPrompter;
import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.bld.IncrementalBuildState;

/**
 * Adapter to support a legacy asker behaviour. Subclasses are asked with the prompter,
 * build state and question instead of an AskRequest.
 */
public abstract class CompatAsker extends BaseAsker{

    public CompatAsker(TranslationContext context) {
        super(context);
    }

    @Override
    public ResultOrProblems<Answer.Response> ask(AskRequest request) {
        // The request's backing data is not passed on, so subclasses never see it.
        return ask(request.getCliPrompter(), request.getBuildState(), request.getQuestion());
    }

    protected abstract ResultOrProblems<Answer.Response> ask(CliPrompter prompter, IncrementalBuildState buildState, Question question);


}
