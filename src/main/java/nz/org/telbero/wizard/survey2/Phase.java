package nz.org.telbero.wizard.survey2;

import java.util.List;

import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.QuestionSet;
import nz.org.telbero.wizard.Survey;
import nz.org.telbero.wizard.bld.IncrementalBuildState;

/** A phase of the survey, which groups a number of question sets. */
public interface Phase { 

    /** Get the available question sets that are associated with this phase. */
    List<QuestionSet> getAvailableQuestionSets(IncrementalBuildState buildState);
    
    /**
     * @return true iff we can skip the entire phase.
     */
    boolean canSkip(IncrementalBuildState buildState);
    
    /**
     * @param buildState
     * @param question
     * @return backing data for the question at that stage, empty by default
     */
    default BackingData getBackingData(IncrementalBuildState buildState, Question question) {
        // Empty by default, so BaseSurvey falls back to enum constants or the pick-question list.
        return BackingData.empty(question.getParameterType());
    }
    
    /**
     * @return true if the given question set belongs to this phase
     */
    boolean contains(QuestionSet questionSet);
    
    /** @return true if this phase is complete, i.e. all question sets have been answered.*/
    default boolean isComplete(IncrementalBuildState buildState) {
        // For BasePhase the available sets exclude answered ones, so the phase is complete once
        // every set is answered. BaseSurvey then moves to the next phase.
        return getAvailableQuestionSets( buildState ).isEmpty();
    }
 
    /* The survey that we're in */
    Survey getSurvey();
    
    
 
}
