/*
 * Declares the problems the pipeline engine can report, such as a step that cannot be realized,
 * unknown named inputs, dependency cycles, redefined or reserved step names and lack of storage,
 * each as a method that returns a Problem.
 */
package nz.org.telbero.engine.pipeline;

import java.util.List;

import nz.org.telbero.dsl.SourceLocation;
import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.rl.ast.StepDefinition;

public interface PipelineProblems extends ProblemFactory {


    /**
     * Obtains an implementation of this interface through Problems.get; RealizedStep uses the same
     * lookup to build its cannotRealize problem.
     */
    static PipelineProblems get() {
        return Problems.get(PipelineProblems.class);
    }

   Problem cannotRealize(StepDefinition step);

   Problem cannotRealize(Class<?> stepDef);

   Problem failedDependencies(String stepName);

   Problem namedInputUnknown(Step step, String name, List<String> unknownNames);

   Problem executionFailed();

   Problem outOfStorage(String path, long bytesNeeded);

  Problem cycleDetected(String name, SourceLocation location, String otherName, SourceLocation otherLocation);

  Problem stepRedefinition(String name, SourceLocation location, SourceLocation previousLocation);

  Problem chainingFromStepWithNoOutput(StepDefinition previous, StepDefinition thisStep);

  Problem reservedStepName(Token asToken, String name);
}
