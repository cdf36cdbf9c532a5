package nz.org.telbero.wizard.bld;

import java.util.List;
import java.util.function.Function;

import nz.org.telbero.engine.resource.StringResource;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.wizard.Answer;
import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.QuestionSet;
import nz.org.telbero.wizard.bld.loc.ChangeLocation;

/**
 * The edit of the pipeline that an answer makes.
 */
public interface PipelineChange {

    Answer getAnswer();

    default Question getQuestion() {
        return getAnswer().getQuestion();
    }

    default QuestionSet getQuestionSet() {
        return getAnswer().getQuestionSet();
    }

    /**
     * The pipeline of the given state with this change made, or the problems that stop it.
     */
    ResultOrProblems<PipelineDeclaration> apply(IncrementalBuildState buildState);

    static PipelineChange of(Answer answer, Function<IncrementalBuildState, ResultOrProblems<PipelineDeclaration>> edit) {
        return new PipelineChange() {
            @Override
            public Answer getAnswer() {
                return answer;
            }

            @Override
            public ResultOrProblems<PipelineDeclaration> apply(IncrementalBuildState buildState) {
                return edit.apply(buildState);
            }
        };
    }

    /**
     * A change that can not be made, for the given reasons.
     */
    static Function<Answer, PipelineChange> failed(List<Problem> problems) {
        return answer -> of(answer, buildState -> ResultOrProblems.failed(problems));
    }

    /**
     * Adds the chain of steps, given as source, after the step at the location; or as a chain of its own when the
     * location finds no step.
     */
    static Function<Answer, PipelineChange> append(ChangeLocation location, String chainSource) {
        return answer -> of(answer, buildState -> ExpressionParser.INSTANCE
                .parsePipeline(StringResource.internal("wizard", chainSource))
                .map(parsed -> location.findOne(buildState).map(found -> found.append(parsed.getFirst()))
                        .orElseGet(() -> buildState.getAst().add(parsed.getFirst()))));
    }
}
