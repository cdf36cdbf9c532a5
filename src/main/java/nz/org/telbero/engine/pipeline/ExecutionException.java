/*
 * Gathers the failures of one pipeline run into a single exception whose problem has one child per
 * cause, in the given order; the first cause, if any, is also the exception's Java cause.
 */
package nz.org.telbero.engine.pipeline;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;

/**
 * Running a pipeline failed: its problem {@link PipelineProblems#executionFailed()} has a child for each cause.
 */
public class ExecutionException extends TelberoException {

    @Getter private final List<Throwable> causes;

    public ExecutionException(List<Throwable> causes) {
        super(PipelineProblems.get().executionFailed().withChildren(
                causes.stream().map(ExecutionException::toProblem).collect(Collectors.toList())),
                causes.isEmpty() ? null : causes.get(0));
        this.causes = causes;
    }

    private static Problem toProblem(Throwable cause) {
        // A ProblemException contributes its own problem; any other throwable is wrapped as a
        // caught problem.
        return cause instanceof ProblemException ? ((ProblemException) cause).getProblem() : Problems.caught(cause);
    }
}
