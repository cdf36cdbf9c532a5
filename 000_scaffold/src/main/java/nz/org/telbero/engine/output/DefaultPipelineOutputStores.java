// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.output;

import nz.org.telbero.engine.IdentifiedCollection;

public class DefaultPipelineOutputStores extends IdentifiedCollection.Base<PipelineOutputStore>
    implements PipelineOutputStores {
}
