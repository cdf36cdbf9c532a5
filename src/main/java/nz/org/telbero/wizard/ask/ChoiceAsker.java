package nz.org.telbero.wizard.ask;

import java.util.List;
import java.util.function.Function;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.i18n.TranslationContext;
import nz.org.telbero.wizard.Answer;
import nz.org.telbero.wizard.Choice;
import nz.org.telbero.wizard.CliPrompter;
import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.bld.IncrementalBuildState;

/**
 * Asks the user to pick one of a list of choices generated for the question.
 *
 * This asker only applies if the question's parameter type is assignable to the given type.
 *
 */
public class ChoiceAsker<T> extends CompatAsker {

    /**
     * Matches any question whose parameter type is appliesTo or a subtype of it.
     */
    private final Class<?> appliesTo;

    private final Function<Question, List<Choice<T>>> generateChoices;

    public ChoiceAsker(TranslationContext messageSource, Class<?> appliesTo, Function<Question, List<Choice<T>>> generateChoices) {
        super(messageSource);
        this.appliesTo = appliesTo;
        this.generateChoices = generateChoices;
    }

    @Override
    public boolean canAsk(IncrementalBuildState buildState, Question question) {
        return this.appliesTo.isAssignableFrom(question.getParameterType());
    }
    
    @Override
    public ResultOrProblems<Answer.Response> ask(CliPrompter cliPrompter, IncrementalBuildState buildState, Question question) {            
        // Choices are regenerated from the question on every ask. Only the chosen choice's data is
        // bound.
        return Answer.bind(buildState.getBindingContext(), question,
            cliPrompter.choose(
                cliPrompter.getPrompt(question), 
                generateChoices.apply(question)).data);
    }

}
