package nz.org.telbero.wizard.survey2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import lombok.Getter;

import nz.org.telbero.wizard.Answer;
import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.QuestionSet;
import nz.org.telbero.wizard.Survey;
import nz.org.telbero.wizard.bld.IncrementalBuildState;
import nz.org.telbero.wizard.bld.PipelineChange;
import nz.org.telbero.wizard.bld.change.NoChange;

/**
 * A question set of a phase, whose questions are asked in the order they were added, each answer making the change
 * given with its question.
 */
public class DefaultQuestionSet2 implements QuestionSet {

    @Getter private final String id;
    @Getter private final BasePhase phase;
    @Getter private final List<Question> questions = new ArrayList<>();
    private final Map<String, BiFunction<IncrementalBuildState, Answer, PipelineChange>> changes = new HashMap<>();

    public DefaultQuestionSet2(String id, BasePhase phase) {
        this.id = id;
        this.phase = phase;
    }

    @Override
    public Survey getSurvey() {
        return phase.getSurvey();
    }

    /**
     * Adds the question to this set; a non-empty answer to it makes the change that the function gives.
     */
    public DefaultQuestionSet2 addQuestion(Question question,
            BiFunction<IncrementalBuildState, Answer, PipelineChange> change) {
        questions.add(question.inSet(this));
        changes.put(question.getName(), change);
        return this;
    }

    /**
     * The change of an answer to one of this set's questions; the answer that picked this set, or an empty answer,
     * changes nothing.
     */
    @Override
    public PipelineChange getPipelineChange(IncrementalBuildState buildState, Answer answer) {
        BiFunction<IncrementalBuildState, Answer, PipelineChange> change = changes.get(answer.getQuestion().getName());
        if (answer.getQuestionSet() != this || change == null || answer.isEmpty()) {
            return new NoChange(answer);
        }
        return change.apply(buildState, answer);
    }

    @Override
    public String toString() {
        return id;
    }
}
