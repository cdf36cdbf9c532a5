package nz.org.telbero.engine.spi;

import java.util.List;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.pipeline.Step;

/**
 * A plugin feature that adds steps to the pipeline language.
 */
public interface HasPipelineSteps {

    List<Step> getSteps(Engine engine);
}
