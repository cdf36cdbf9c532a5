// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.pipeline;

import nz.org.telbero.engine.IdentifiedCollection;

public class PipelineSteps extends IdentifiedCollection.Base<Step> {
  public PipelineSteps() {
    super(Step.class);
  }
}
