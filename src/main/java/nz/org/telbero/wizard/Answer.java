package nz.org.telbero.wizard;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.Value;

import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.bind.NoBindingAvailableException;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * The responses given to a question: each is the value bound to the question's parameter type, and the value as it
 * was given, which is what a saved model holds.
 */
@Data
public class Answer {

    @Value
    public static class Response {
        Object boundValue;
        Object originalValue;
    }

    private final Question question;
    private final List<Response> responses;

    /**
     * Binds the raw value to the question's parameter type, keeping the raw value beside it.
     */
    public static ResultOrProblems<Response> bind(BindingContext context, Question question, Object raw) {
        try {
            return context.bind(raw, question.getParameterType()).map(bound -> new Response(bound, raw));
        } catch (NoBindingAvailableException e) {
            return ResultOrProblems.failed(Problems.caught(e));
        }
    }

    /**
     * Binds each raw value, giving the answer with the warnings, or else the problems.
     */
    public static ResultOrProblems<Answer> bindAll(BindingContext context, Question question, List<?> raws) {
        List<Response> responses = new ArrayList<>();
        List<Problem> problems = new ArrayList<>();
        for (Object raw : raws) {
            bind(context, question, raw).addProblemsTo(problems).ifPresent(responses::add);
        }
        return Problem.hasErrors(problems) ? ResultOrProblems.failed(problems)
                : ResultOrProblems.of(new Answer(question, responses), problems);
    }

    public QuestionSet getQuestionSet() {
        return question.getQuestionSet();
    }

    public List<?> getOriginalResponses() {
        return responses.stream().map(Response::getOriginalValue).collect(Collectors.toList());
    }

    public boolean isEmpty() {
        return responses.isEmpty();
    }

    /**
     * The first bound value, or null when there is none.
     */
    public <T> T getValueAs(Class<T> type) {
        return isEmpty() ? null : type.cast(responses.get(0).getBoundValue());
    }

    public <T> List<T> getValuesAs(Class<T> type) {
        return responses.stream().map(response -> type.cast(response.getBoundValue())).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return String.format("Answer(%s=%s)", question.getId(), getOriginalResponses());
    }
}
