/*
 * Holds the engine's shared services: registries for bookmark resolvers, binders, formats,
 * aggregate functions, pipeline steps, types, model frameworks and output stores, most passed
 * through the inherited put as they are created, plus replaceable slots for the resource factory,
 * pipeline executor, messages and problem sink. Projects are built by loading INI config from a
 * location, optionally with the newer parser whose result is compared against the older one, then
 * initialising a DefaultProject over that config. Features are gathered from extension points,
 * plugins or manual registration depending on their type. A temporary directory is created in the
 * constructor and deleted by close.
 */
package nz.org.telbero.engine;

import com.google.common.collect.Streams;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nz.org.telbero.config.Config;
import nz.org.telbero.config.ini.IniConfig;
import nz.org.telbero.config.ini4j.Ini4jConfig;
import nz.org.telbero.engine.agg.AggregateFunctions;
import nz.org.telbero.engine.agg.DefaultAggregateFunctions;
import nz.org.telbero.engine.bind.ParameterBinder;
import nz.org.telbero.engine.data.BookmarkResolver;
import nz.org.telbero.engine.data.DefaultBookmarkResolvers;
import nz.org.telbero.engine.filter.FilterFactory;
import nz.org.telbero.engine.function.FunctionFramework;
import nz.org.telbero.engine.i18n.Messages;
import nz.org.telbero.engine.io.DiskStorage;
import nz.org.telbero.engine.io.TupleStorage;
import nz.org.telbero.engine.model.ModelFramework;
import nz.org.telbero.engine.output.DefaultPipelineOutputStores;
import nz.org.telbero.engine.output.Format;
import nz.org.telbero.engine.output.PipelineOutputStores;
import nz.org.telbero.engine.pipeline.PipelineExecutor;
import nz.org.telbero.engine.pipeline.PipelineSteps;
import nz.org.telbero.engine.plugin.ExtensionPoints;
import nz.org.telbero.engine.plugin.Plugin;
import nz.org.telbero.engine.plugin.PluginFeature;
import nz.org.telbero.engine.resource.DefaultResourceFactory;
import nz.org.telbero.engine.resource.ResourceFactory;
import nz.org.telbero.engine.sched.SchedulerBasedExecutor;
import nz.org.telbero.engine.types.TypeRegistry;
import nz.org.telbero.engine.util.FileUtils;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.ResultOrProblems;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEngine extends DefaultIdentifiedLocator implements Engine.Writeable {

    private static final Logger log = LoggerFactory.getLogger(DefaultEngine.class);

    private static final int DEFAULT_MEMORY_BUFFER_SIZE = 256 * 1024 * 1024;

    public static final String BETA_PLUGIN_ID = "beta";
    
    /**
     * Filled only by addFeature; getFeaturesOfType filters it by class, and only for feature types
     * that are not PluginFeature.
     */
    private final List<Object> manuallyRegisteredFeatures = new LinkedList<>();
    private final DefaultBookmarkResolvers bookmarkResolvers = put(new DefaultBookmarkResolvers());
    private final IdentifiedCollection<ParameterBinder> binders = put(new IdentifiedCollection.Base<>(ParameterBinder.class));
    private final IdentifiedCollection<Format> formats = put(new IdentifiedCollection.Base<>(Format.class));
    private final AggregateFunctions aggregateFunctions = put(new DefaultAggregateFunctions());
    private FilterFactory filterFactory = new FilterFactory();
    private Messages messages;

    /**
     * Must stay above memoryPressureGauge and tupleStorage: field initialisers run in textual
     * order and both of those read diagnostics, which would still be null if it were declared
     * later.
     */
    private final DefaultDiagnostics diagnostics = new DefaultDiagnostics();
    private MemoryMonitoring memoryPressureGauge = createMemoryPressureGauge();
    private TupleStorage tupleStorage = new DiskStorage(diagnostics.counter("disk-storage"));
    /**
     * Problems go nowhere until setProblemSink is called, which also hands the sink to
     * diagnostics.
     */
    private ProblemSink problemSink = ProblemSink.DEVNULL;

    private ResourceFactory resourceFactory = new DefaultResourceFactory();

    private final PipelineSteps pipelineSteps = put(new PipelineSteps());
    private final TypeRegistry typeRegistry = put(new TypeRegistry());

    /**
     * The scheduler-based executor is given this engine while its fields are still being
     * initialised.
     */
    private PipelineExecutor pipelineExecutor = new SchedulerBasedExecutor(this);
    /**
     * Captures the executor at construction; setPipelineExecutor replaces only pipelineExecutor,
     * so this field keeps the original SchedulerBasedExecutor.
     */
    private final PipelineExecutor childPipelineExecutor = pipelineExecutor;

    private final BuildInfo buildInfo;
    private final List<Plugin> plugins;
    private final ExtensionPoints extensionPoints;
    private final Map<String, List<String>> settings;
    private final Path tempDirectory;

    private final IdentifiedCollection<ModelFramework> modelFrameworks = put(new IdentifiedCollection.Base<>(ModelFramework.class));
    private final PipelineOutputStores pipelineOutputStores = put(new DefaultPipelineOutputStores());
    /**
     * Unlike the neighbouring collections this one is not passed through put.
     */
    private final IdentifiedCollection<FunctionFramework> functionFrameworks = new IdentifiedCollection.Base<>(FunctionFramework.class);
    
    public DefaultEngine() {
        // No plugins and an empty settings map, so every getSetting call returns an empty list and
        // the new INI parser stays off.
        this(BuildInfo.UNKNOWN, Collections.emptyList(), new ExtensionPoints(), Collections.emptyMap());
    }

    /**
     * The user's telbero home is where the settings came from; the engine itself reads nothing from it.
     */
    public DefaultEngine(BuildInfo buildInfo, List<Plugin> plugins, ExtensionPoints extensionPoints,
                         Map<String, List<String>> settings, Path userHome) {
        this(buildInfo, plugins, extensionPoints, settings);
    }

    public DefaultEngine(BuildInfo buildInfo, List<Plugin> plugins, ExtensionPoints extensionPoints,
                         Map<String, List<String>> settings) {
        this.buildInfo = buildInfo;
        this.plugins = plugins;
        this.extensionPoints = extensionPoints;
        this.settings = settings;

        // Each engine gets its own fresh directory named with the "rs-engine-" prefix; because
        // tempDirectory is final, a failure here must abort construction, so the IOException is
        // rethrown unchecked.
        try {
            tempDirectory = Files.createTempDirectory("rs-engine-");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public FilterFactory getFilterFactory() {
        return filterFactory;
    }

    public void add(ParameterBinder binder) {
        binders.add(binder);
    }

    public void add(BookmarkResolver bookmarkResolver) {
        bookmarkResolvers.add(bookmarkResolver);
    }

    private MemoryMonitoring createMemoryPressureGauge() {
        MemoryMonitoring gauge = new MemoryMonitoring();
        diagnostics.getMetricRegistry().register("post-gc-heap-pressure", gauge.getPostFullGCHeapFreeLevel());
        diagnostics.getMetricRegistry().register("current-heap-pressure", gauge.getCurrentHeapFreeLevel());
        return gauge;
    }
    
    @Override
    public <T> List<T> getFeaturesOfType(Class<T> featureClass) {
        // PluginFeature types come only from the extension points, so one registered through
        // addFeature or offered by a plugin's supportsFeature is not returned on this branch.
        if (PluginFeature.class.isAssignableFrom(featureClass)) {
            // Plugin features should only be available if they are loaded by a plugin.  Need to use the Extension
            // Points for this.
            return getExtensionPoints().getFeaturesOfType(featureClass);
        } else {
            // Normal supplied / manually registered features can use the usual mechanism.
            Stream< T> fromPlugins = plugins.stream()
                    .map(p -> p.supportsFeature(featureClass))
                    .filter(Optional::isPresent)
                    .map(Optional::get);
            Stream< T> manuallyRegistered = manuallyRegisteredFeatures.stream()
                    .filter(f -> featureClass.isInstance(f))
                    .map(f -> featureClass.cast(f));
            // Plugin-supplied features come first, in plugin list order, followed by manually
            // registered ones in the order they were added.
            return Streams.concat(fromPlugins, manuallyRegistered)
                    .collect(Collectors.toList());
        }
    }

    public void addFeature(Object implementation) {
        manuallyRegisteredFeatures.add(implementation);
    }

    public boolean isBetaPluginEnabled() {
        // The plugin id must equal "beta" exactly, case included.
        return getPlugins().stream().anyMatch(plugin -> plugin.getId().equals(BETA_PLUGIN_ID));
    }

    public void setProblemSink(ProblemSink sink) {
        this.problemSink = sink;
        // now set the sink up on the diagnostics.  This seems like a place to put this logic, since it introduces a layering
        // issue otherwise with the sink being at the "Engine" level rather than the diagnostics level.
        this.diagnostics.setNotificationSink(sink);
    }

    public Project emptyProject() {
        // We just want an empty dummy project.
        // use the same machinery to make one, but don't tell anyone about any problems
        return buildProject(Config.EMPTY, d->{}).get();
    }

    public ResultOrProblems<Project> buildProject(URI location, Consumer<Problem> problems) {
        ResultOrProblems<? extends Config> loadedConfig;
        // An identity comparison: only the EMPTY_PROJECT_LOCATION instance itself selects the
        // empty config, while a different but equal URI is loaded as INI.
        if (location == EMPTY_PROJECT_LOCATION) {
            //use empty config
            loadedConfig = ResultOrProblems.of(Config.empty(Paths.get("").toUri()));
        } else {
            // True only when the setting holds exactly the single value "true"; a missing key
            // gives an empty list, so the flag is false, as it is for "TRUE" or several values.
            boolean useIniNG = (getSetting("engine.use-ini-ng").equals(List.of("true")));
            
            // Load the config from the given location
            loadedConfig = Ini4jConfig.load(location, getResourceFactory());

            if (useIniNG) {
                log.warn("Using new INI parser");
                ResultOrProblems<? extends Config> configNg = IniConfig.load(location, getResourceFactory());
                // diffWarning only logs differences; the newer result then replaces the older one
                // whatever it holds, failure included.
                IniConfig.diffWarning(loadedConfig,configNg);
                loadedConfig = configNg;
            }
        }
        // Turn any warnings from config generation into app-level events
        return loadedConfig
            .drainWarnings(problems)
            // Build the project from the loaded config
            .flatMap((config, iniProblems) -> buildProject(config, problems));
    }
    
    public void close() {
        try {
            // The existence check makes a repeated close, or one after the directory was removed
            // elsewhere, do nothing; a failed removal is logged rather than thrown.
            if (Files.exists(tempDirectory)) {
                FileUtils.removeDirectory(tempDirectory);
            }
        } catch (IOException e) {
            log.warn("could not delete engine temporary directory", e);
        }
    }

    private ResultOrProblems<Project> buildProject(Config config, Consumer<Problem> problems) {
        DefaultProject project = new DefaultProject(this, config);
        DefaultProjectBuilder builder = new DefaultProjectBuilder();
        ResultOrProblems<Project> result;
        try {
            // init registers the project's objects; a name clash surfaces as
            // ObjectAlreadyExistsException, which becomes a failed result carrying its problem.
            result = builder.init(project);
        } catch (ObjectAlreadyExistsException ex) {
            return ResultOrProblems.failed(ex.getProblem());
        }
        // init's problems reach the caller only through the consumer; the returned result wraps
        // the project alone, with no problems attached.
        result.getProblems().forEach(problems);
        return ResultOrProblems.of(project);
    }


    @Override
    public List<String> getSetting(String settingsKey) {
        // A missing key yields an empty list rather than null, so callers can compare or iterate
        // without a null check.
        return settings.getOrDefault(settingsKey, Collections.emptyList());
    }

    @Override
    public DefaultBookmarkResolvers getBookmarkResolvers() {
        return bookmarkResolvers;
    }

    @Override
    public IdentifiedCollection<ParameterBinder> getBinders() {
        return binders;
    }

    public IdentifiedCollection<Format> getFormats() {
        return formats;
    }

    @Override
    public AggregateFunctions getAggregateFunctions() {
        return aggregateFunctions;
    }

    public Messages getMessages() {
        return messages;
    }

    public void setMessages(Messages messages) {
        this.messages = messages;
    }

    @Override
    public DefaultDiagnostics getDiagnostics() {
        return diagnostics;
    }

    public MemoryMonitoring getMemoryPressureGauge() {
        return memoryPressureGauge;
    }

    public TupleStorage getTupleStorage() {
        return tupleStorage;
    }

    @Override
    public ProblemSink getProblemSink() {
        return problemSink;
    }

    @Override
    public ResourceFactory getResourceFactory() {
        return resourceFactory;
    }

    public void setResourceFactory(ResourceFactory resourceFactory) {
        this.resourceFactory = resourceFactory;
    }

    @Override
    public PipelineSteps getPipelineSteps() {
        return pipelineSteps;
    }

    @Override
    public TypeRegistry getTypeRegistry() {
        return typeRegistry;
    }

    @Override
    public PipelineExecutor getPipelineExecutor() {
        return pipelineExecutor;
    }

    public void setPipelineExecutor(PipelineExecutor pipelineExecutor) {
        // Only the general executor changes; getChildPipelineExecutor keeps returning the one
        // created with the engine.
        this.pipelineExecutor = pipelineExecutor;
    }

    /**
     * Returns a pipeline executor for executing 'child' pipelines directly.  This is the executor the engine was
     * created with, even if the general one is later replaced.
     */
    public PipelineExecutor getChildPipelineExecutor() {
        return childPipelineExecutor;
    }

    public BuildInfo getBuildInfo() {
        return buildInfo;
    }

    @Override
    public List<Plugin> getPlugins() {
        return plugins;
    }

    public ExtensionPoints getExtensionPoints() {
        return extensionPoints;
    }

    @Override
    public Path getTempDirectory() {
        return tempDirectory;
    }

    @Override
    public IdentifiedCollection<ModelFramework> getModelFrameworks() {
        return modelFrameworks;
    }

    public PipelineOutputStores getPipelineOutputStores() {
        return this.pipelineOutputStores;
    }

    @Override
    public IdentifiedCollection<FunctionFramework> getFunctionFrameworks() {
        return functionFrameworks;
    }
}
