/*
 * Serves as a question set that asks nothing, whose getPipelineChange gives a NoChange for the
 * answer in any build state. The id and survey come from the Lombok-made constructor.
 */
package nz.org.telbero.wizard;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import nz.org.telbero.wizard.bld.IncrementalBuildState;
import nz.org.telbero.wizard.bld.PipelineChange;
import nz.org.telbero.wizard.bld.change.NoChange;

/**
 * A question set with no questions of its own, whose answers change nothing.
 */
@RequiredArgsConstructor
public class EmptyQuestionSet implements QuestionSet {

    @Getter private final String id;
    @Getter private final Survey survey;

    @Override
    public List<Question> getQuestions() {
        return Collections.emptyList();
    }

    @Override
    public PipelineChange getPipelineChange(IncrementalBuildState buildState, Answer answer) {
        // The build state is not read; the answer is only wrapped.
        return new NoChange(answer);
    }

    @Override
    public String toString() {
        // The id alone stands for the set.
        return id;
    }
}
