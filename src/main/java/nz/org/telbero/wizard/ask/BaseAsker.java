package nz.org.telbero.wizard.ask;

import nz.org.telbero.engine.i18n.TranslationContext;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.wizard.Answer;

/**
 * An asker whose texts come from the translation context, and whose unbound answer is the response as given.
 */
public abstract class BaseAsker implements Asker {

    protected final TranslationContext translationContext;

    public BaseAsker(TranslationContext translationContext) {
        this.translationContext = translationContext;
    }

    public abstract ResultOrProblems<Answer.Response> ask(AskRequest request);

    @Override
    public ResultOrProblems<Object> askUnbound(AskRequest request) {
        return ask(request).map(Answer.Response::getOriginalValue);
    }
}
