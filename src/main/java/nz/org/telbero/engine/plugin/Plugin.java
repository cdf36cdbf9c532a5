package nz.org.telbero.engine.plugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Project;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemSink;

/**
 * Adds to the engine: a plugin is started with the settings, then initializes the engine and each project.  It
 * offers features by implementing their interfaces, or through {@link #getFeatures()}.
 */
public abstract class Plugin {

    @Getter private final PluginDescriptor descriptor;

    public Plugin(PluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public String getId() {
        return descriptor.getPluginId();
    }

    /**
     * Called once with the settings (keys such as {@code global.load-plugin}) before the engine is built.
     */
    public void startUp(Map<String, List<String>> settings) throws PluginRuntimeException {
    }

    public void startUp(Map<String, List<String>> settings, ProblemSink problemSink) throws PluginRuntimeException {
        startUp(settings);
    }

    public List<Problem> initializeEngine(Engine engine) {
        return Collections.emptyList();
    }

    /**
     * Initializes the engine, sending the problems to the sink.
     */
    public void initializeEngine(Engine engine, ProblemSink problemSink) {
        initializeEngine(engine).forEach(problemSink);
    }

    public List<Problem> initializeProject(Project project, Engine engine) {
        return Collections.emptyList();
    }

    /**
     * This plugin as the given feature, when it implements it.
     */
    public <T> Optional<T> supportsFeature(Class<T> featureClass) {
        return featureClass.isInstance(this) ? Optional.of(featureClass.cast(this)) : Optional.empty();
    }

    /**
     * The {@link PluginFeature}s that this plugin offers to the engine.
     */
    public List<PluginFeature> getFeatures() {
        return Collections.emptyList();
    }
}
