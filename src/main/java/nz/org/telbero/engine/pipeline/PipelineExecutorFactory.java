package nz.org.telbero.engine.pipeline;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.plugin.FactoryFeature;

/**
 * Makes concrete {@link PipelineExecutor} objects from a 'parent' {@link nz.org.telbero.engine.Engine}
 */
public class PipelineExecutorFactory extends FactoryFeature<Engine, PipelineExecutor> {

    /**
     * The given class is the concrete executor this factory makes; it must implement
     * PipelineExecutor.
     */
    public PipelineExecutorFactory(Class<? extends PipelineExecutor> instanceClass) {
        super(instanceClass);
    }

}
