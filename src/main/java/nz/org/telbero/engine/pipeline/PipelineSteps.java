package nz.org.telbero.engine.pipeline;

import nz.org.telbero.engine.IdentifiedCollection;

/**
 * The steps of the pipeline language that the engine knows, by id.  Plugins add theirs.
 */
public class PipelineSteps extends IdentifiedCollection.Base<Step> {

    public PipelineSteps() {
        super(Step.class);
    }
}
