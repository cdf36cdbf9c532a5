package nz.org.telbero.wizard;

import java.util.List;
import java.util.Locale;

import nz.org.telbero.wizard.bld.IncrementalBuildState;
import nz.org.telbero.wizard.bld.PipelineChange;

/**
 * Questions that are asked together, one after the other, once the user picked them.
 */
public interface QuestionSet {

    /**
     * Picked to move on to the next phase of a survey without answering the rest of this one.
     */
    QuestionSet SKIP = new EmptyQuestionSet("skip", Survey.EMPTY_SURVEY);

    String getId();

    Survey getSurvey();

    List<Question> getQuestions();

    PipelineChange getPipelineChange(IncrementalBuildState buildState, Answer answer);

    /**
     * The text {@code <id>.description} of the survey's messages, or the id.
     */
    default String getDescription(Locale locale) {
        return getSurvey().getMessageSource().getMessage(getId() + ".description", locale).orElse(getId());
    }
}
