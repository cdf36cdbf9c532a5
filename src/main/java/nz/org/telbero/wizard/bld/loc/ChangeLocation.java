package nz.org.telbero.wizard.bld.loc;

import java.util.Optional;

import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.wizard.bld.IncrementalBuildState;

/**
 * Where in the pipeline a change is made: the step that it follows.
 */
@FunctionalInterface
public interface ChangeLocation {

    /**
     * The last step of the last chain; none in an empty pipeline.
     */
    ChangeLocation END = buildState -> buildState.getAst().isEmpty() ? Optional.empty()
            : Optional.of(PipelineDeclaration.Found.last(buildState.getAst()));

    Optional<PipelineDeclaration.Found> findOne(IncrementalBuildState buildState);
}
