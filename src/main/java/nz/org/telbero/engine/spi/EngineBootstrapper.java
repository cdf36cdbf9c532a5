/*
 * Gives a new engine the pipeline steps of each HasPipelineSteps feature and, when its resource
 * factory is a DefaultResourceFactory, the resource loaders of each HasResourceLoaders feature.
 */
package nz.org.telbero.engine.spi;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.plugin.ExtensionPoints;
import nz.org.telbero.engine.resource.DefaultResourceFactory;
import nz.org.telbero.engine.resource.HasResourceLoaders;

/**
 * Adds what the plugins' features provide to a new engine, before the plugins initialize it.
 */
public class EngineBootstrapper {

    public static void bootstrap(ExtensionPoints extensionPoints, Engine engine) {
        for (HasPipelineSteps feature : engine.getFeaturesOfType(HasPipelineSteps.class)) {
            feature.getSteps(engine).forEach(engine.getPipelineSteps()::add);
        }
        // Loaders can only be added to a DefaultResourceFactory; with any other factory they are
        // left out.
        if (engine.getResourceFactory() instanceof DefaultResourceFactory) {
            for (HasResourceLoaders feature : engine.getFeaturesOfType(HasResourceLoaders.class)) {
                feature.getResourceLoaders(engine).forEach(((DefaultResourceFactory) engine.getResourceFactory())::add);
            }
        }
    }
}
