/*
 * Declares the problems that realizing and running a pipeline can report, one method per kind of
 * problem, each building a Problem from its arguments; callers obtain an implementation through
 * the static get, which asks Problems for this interface.
 */
package nz.org.telbero.engine.pipeline;

import java.util.List;

import nz.org.telbero.dsl.SourceLocation;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.rl.ast.StepDefinition;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;

/**
 * Set of Problems that can happen when Realizing steps for a Pipeline.
 */
public interface PipelineProblems extends ProblemFactory {

    static PipelineProblems get() {
        return Problems.get(PipelineProblems.class);
    }

    Problem cannotRealize(StepDefinition sd);
    Problem cannotRealize(Class<?> implementationClass);
    Problem failedDependencies(String stepName);
    Problem namedInputUnknown(Step step, String inputName, List<String> names);
    Problem executionFailed();
    Problem outOfStorage(String description, long count);
    /**
     * Takes the name and source location of both steps involved in the cycle.
     */
    Problem cycleDetected(String stepName, SourceLocation location, String otherStepName, SourceLocation otherStepLocation);
    /**
     * Takes both the location of the repeated definition and that of the original one.
     */
    Problem stepRedefinition(String stepName, SourceLocation stepLocation, SourceLocation originalStepLocation);
    Problem chainingFromStepWithNoOutput(String fromStepName, List<String> outputNames);
}
