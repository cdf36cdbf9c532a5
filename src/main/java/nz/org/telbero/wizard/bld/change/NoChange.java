/*
 * Records an answer without editing the pipeline. The processor realizes the same declaration
 * again and still appends a new state holding this change.
 */
package nz.org.telbero.wizard.bld.change;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.wizard.Answer;
import nz.org.telbero.wizard.bld.IncrementalBuildState;
import nz.org.telbero.wizard.bld.PipelineChange;

/**
 * An answer that leaves the pipeline as it is.
 */
@RequiredArgsConstructor
public class NoChange implements PipelineChange {

    @Getter private final Answer answer;

    @Override
    public ResultOrProblems<PipelineDeclaration> apply(IncrementalBuildState buildState) {
        return ResultOrProblems.of(buildState.getAst());
    }
}
