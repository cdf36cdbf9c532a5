package nz.org.telbero.engine.output;

import nz.org.telbero.engine.IdentifiedCollection;

/**
 * The engine's output stores.
 */
public class DefaultPipelineOutputStores extends IdentifiedCollection.Base<PipelineOutputStore>
    implements PipelineOutputStores {
}
