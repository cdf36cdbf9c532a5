package nz.org.telbero.pipeline;

import java.net.URI;

import lombok.Value;

/**
 * What is known of a pipeline apart from its steps: where it was read from.
 */
@Value
public class PipelineMetadata {

    /**
     * For pipelines that were not read from a resource; their location is null.
     */
    public static final PipelineMetadata ANONYMOUS = new PipelineMetadata(null);

    URI location;
}
