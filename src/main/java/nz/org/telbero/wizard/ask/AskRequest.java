package nz.org.telbero.wizard.ask;

import lombok.Data;
import nz.org.telbero.engine.Project;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.wizard.Answer;
import nz.org.telbero.wizard.CliPrompter;
import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.bld.IncrementalBuildState;
import nz.org.telbero.wizard.survey2.BackingData;

/**
 * Request inputs passed to askers when they are asked to gather a response to a {@link Question}
 */
public interface AskRequest {
    // create a request with empty backing data for the question's parameter type
    static AskRequest create(CliPrompter cliPrompter, IncrementalBuildState buildState, Question question) {
        // The backing data is empty, typed by the question's parameter type.
        return create(cliPrompter, buildState, question, BackingData.empty(question.getParameterType()));
    }
    static AskRequest create(CliPrompter cliPrompter, IncrementalBuildState buildState, Question question, BackingData backingData) {
        return new Impl(cliPrompter, buildState, question, backingData);
    }

    // Lombok generates the constructor, getters, equals, hashCode and toString
    @Data
    class Impl implements AskRequest {
        private final CliPrompter cliPrompter;
        private final IncrementalBuildState buildState;
        private final Question question;
        private final BackingData backingData;
    }

    // implemented by the Lombok generated getters in Impl
    CliPrompter getCliPrompter();
    IncrementalBuildState getBuildState();
    Question getQuestion();
    BackingData getBackingData();

    // convenience
    default ResultOrProblems<Answer.Response> bind(Object raw) {
        // Binds the raw value to the question's parameter type and keeps the raw value alongside
        // it, or gives the problems of binding it.
        return Answer.bind(getBuildState().getBindingContext(), getQuestion(), raw);

    }

    /**
     * Shortcut to the build state's project.
     */
    default Project getProject() {
        return getBuildState().getProject();
    }

    /**
     * Shortcut to the question's parameter type.
     */
    default Class<?> getParameterType() {
        return getQuestion().getParameterType();
    }
}
