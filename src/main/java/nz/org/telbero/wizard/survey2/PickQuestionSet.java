/*
 * Answer value for choosing a question set; equality, hashing and text use only the id, so an
 * id-only pick equals one built from the set.
 */
package nz.org.telbero.wizard.survey2;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import nz.org.telbero.wizard.QuestionSet;

/**
 * Value that is to be picked.
 */
@EqualsAndHashCode(of = "questionSetId")
@ToString(of = "questionSetId")
public class PickQuestionSet  {
    /* Id of the questionset picked */
    @Getter
    public String questionSetId;
    @Nullable
    public QuestionSet questionSet;
    
    /**
     * Checks the resolved questionSet rather than the id, so that field must be filled in first.
     */
    public boolean isSkip() {
        return QuestionSet.SKIP.equals(questionSet);
    }
    
    public PickQuestionSet() {
    }
    
    public PickQuestionSet(String questionSetId) {
        this.questionSetId = questionSetId;
    }

    public PickQuestionSet(QuestionSet qs) {
        questionSetId = qs.getId();
        questionSet = qs;
    }
}
