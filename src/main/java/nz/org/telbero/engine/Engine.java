package nz.org.telbero.engine;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import nz.org.telbero.engine.agg.AggregateFunctions;
import nz.org.telbero.engine.bind.ParameterBinder;
import nz.org.telbero.engine.data.BookmarkResolvers;
import nz.org.telbero.engine.filter.FilterFactory;
import nz.org.telbero.engine.function.FunctionFramework;
import nz.org.telbero.engine.i18n.Messages;
import nz.org.telbero.engine.model.ModelFramework;
import nz.org.telbero.engine.output.Format;
import nz.org.telbero.engine.output.PipelineOutputStores;
import nz.org.telbero.engine.pipeline.PipelineExecutor;
import nz.org.telbero.engine.pipeline.PipelineSteps;
import nz.org.telbero.engine.plugin.Plugin;
import nz.org.telbero.engine.resource.ResourceFactory;
import nz.org.telbero.engine.types.TypeRegistry;
import nz.org.telbero.problem.ProblemSink;

/**
 * The engine: what the plugins registered (steps, functions, types, formats, data readers and output stores), the
 * settings, and the means to build and run projects.
 */
public interface Engine {

    /**
     * Stands for "no project file": a project built from it is empty.  Compared by identity.
     */
    URI EMPTY_PROJECT_LOCATION = URI.create("empty:/");

    /**
     * An engine whose collections can be added to while it is set up.
     */
    interface Writeable extends Engine {
    }

    BookmarkResolvers getBookmarkResolvers();

    IdentifiedCollection<ParameterBinder> getBinders();

    IdentifiedCollection<ModelFramework> getModelFrameworks();

    IdentifiedCollection<FunctionFramework> getFunctionFrameworks();

    IdentifiedCollection<Format> getFormats();

    AggregateFunctions getAggregateFunctions();

    PipelineOutputStores getPipelineOutputStores();

    TypeRegistry getTypeRegistry();

    PipelineSteps getPipelineSteps();

    ResourceFactory getResourceFactory();

    Path getTempDirectory();

    PipelineExecutor getPipelineExecutor();

    Messages getMessages();

    BuildInfo getBuildInfo();

    List<Plugin> getPlugins();

    FilterFactory getFilterFactory();

    /**
     * The features of the given type that the plugins (or code) provide.
     */
    <T> List<T> getFeaturesOfType(Class<T> featureClass);

    /**
     * The values of an engine setting, such as {@code engine.use-ini-ng}; empty when it is not set.
     */
    List<String> getSetting(String settingsKey);

    DefaultDiagnostics getDiagnostics();

    ProblemSink getProblemSink();
}
