package nz.org.telbero.wizard;

import java.util.Collections;
import java.util.Optional;

import nz.org.telbero.engine.i18n.MessageSource;
import nz.org.telbero.wizard.bld.IncrementalBuildState;
import nz.org.telbero.wizard.bld.PipelineChange;
import nz.org.telbero.wizard.survey2.BackingData;
import nz.org.telbero.wizard.survey2.BaseSurvey;
import nz.org.telbero.wizard.survey2.QuestionTree;

/**
 * The questions the wizard asks, in the order that the answers given so far lead to, and the pipeline change that
 * each answer makes.
 */
public interface Survey {

    /**
     * A survey with no questions, for the questions that belong to no survey.
     */
    Survey EMPTY_SURVEY = new BaseSurvey("empty", (key, locale, args) -> Optional.empty(),
            survey -> Collections.emptyList());

    /**
     * The name of the message bundle that holds the texts of the named survey.
     */
    static String getSurveyMessageBundleName(String surveyName) {
        return "nz.org.telbero.wizard." + surveyName;
    }

    String getId();

    /**
     * Goes into the version of a saved model, so that answers saved by one version of a survey can be told apart.
     */
    default int getVersion() {
        return 1;
    }

    /**
     * True when the question sets picked are saved with the answers, false when they are worked out again from the
     * answers saved.
     */
    default boolean isQuestionSetReplayOrdered() {
        return false;
    }

    /**
     * The step whose attributes are the analysis' output, when the pipeline ends in sinks.
     */
    default Optional<String> getAnalysisOutputStepName() {
        return Optional.empty();
    }

    boolean isFinished(IncrementalBuildState buildState);

    BackingData getBackingData(IncrementalBuildState buildState, Question question);

    PipelineChange getPipelineChange(IncrementalBuildState buildState, Answer answer);

    QuestionTree getQuestionTree(IncrementalBuildState buildState);

    MessageSource getMessageSource();
}
