package nz.org.telbero.engine.pipeline;

import java.net.URI;
import java.util.List;

import lombok.Value;

import nz.org.telbero.rl.ast.PipelineDeclaration;

/**
 * A pipeline read from a file, with its parameters, for use as a step of other pipelines.
 */
@Value
public class Subpipeline {
    URI location;
    PipelineDeclaration pipeline;
    List<PipelineParameter> parameters;
}
