package nz.org.telbero.wizard;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.wizard.bld.IncrementalBuildState;
import nz.org.telbero.wizard.bld.PipelineChange;

/**
 * Takes a survey through its questions: each answer's change is made to the pipeline, which is realized anew, and
 * becomes the next build state.  An answer whose change fails, or whose pipeline does not realize, leaves the state
 * as it was, with the failures to show.
 */
public class WizardProcessor {

    private final Survey survey;
    @Getter private IncrementalBuildState buildState;
    @Getter private List<Problem> failures = Collections.emptyList();

    public WizardProcessor(ExecutionContext context, Survey survey) {
        this.survey = survey;
        this.buildState = IncrementalBuildState.empty(new IncrementalBuildState.Context(survey, context));
    }

    public boolean isDone() {
        return getNextQuestions().isEmpty();
    }

    public List<Question> getNextQuestions() {
        return survey.getQuestionTree(buildState).getNextQuestions(buildState);
    }

    public BindingContext getBindingContext() {
        return buildState.getBindingContext();
    }

    public void applyAnswer(Answer answer) {
        PipelineChange change = survey.getPipelineChange(buildState, answer);
        ResultOrProblems<PipelineDeclaration> ast = change.apply(buildState);
        ResultOrProblems<RealizedPipeline> realized = ast.flatMap(buildState::realizePipeline);
        if (realized.hasErrors()) {
            failures = realized.getProblems();
        } else if (realized.get().hasFailures()) {
            failures = realized.get().getFailures();
        } else {
            failures = Collections.emptyList();
            buildState = buildState.append(change, ast.get(), realized.get());
        }
    }

    /**
     * Answers the question with nothing.
     */
    public void skip(Question question) {
        applyAnswer(new Answer(question, Collections.emptyList()));
    }

    public boolean isFailed() {
        return !failures.isEmpty();
    }

    /**
     * Goes back to before the last answer.
     */
    public void undo() {
        buildState = buildState.getLast();
        failures = Collections.emptyList();
    }
}
