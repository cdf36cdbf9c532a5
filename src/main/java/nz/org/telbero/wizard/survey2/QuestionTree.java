package nz.org.telbero.wizard.survey2;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.bld.IncrementalBuildState;

/**
 * The questions that may come next, in the order they are asked.
 */
@RequiredArgsConstructor
public class QuestionTree {

    private final List<Question> questions;

    public static QuestionTree fromList(List<Question> questions) {
        return new QuestionTree(questions);
    }

    public static QuestionTree empty() {
        return new QuestionTree(Collections.emptyList());
    }

    public static QuestionTree singleton(Question question) {
        return new QuestionTree(Collections.singletonList(question));
    }

    /**
     * The questions that have not been asked in the given state, in order.
     */
    public List<Question> getNextQuestions(IncrementalBuildState buildState) {
        return questions.stream()
                .filter(q -> !buildState.wasAsked(q.getQuestionSet().getId(), q.getName()))
                .collect(Collectors.toList());
    }
}
