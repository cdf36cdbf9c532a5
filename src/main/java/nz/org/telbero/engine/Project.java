package nz.org.telbero.engine;

import java.net.URI;
import java.util.function.Consumer;

import nz.org.telbero.config.Config;
import nz.org.telbero.engine.bind.ParameterTemplate;
import nz.org.telbero.engine.data.Bookmark;
import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.engine.model.ModelTemplate;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.IdentifiedSubpipeline;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.typeset.TypeSet;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemSink;

/**
 * A project: its configuration and what was declared in it, within an {@link Engine}.
 */
public interface Project {

    Config getConfig();

    Engine getEngine();

    /**
     * Where the project's own pipelines and outputs are placed relative to: its root location.
     */
    URI getOutputBaseLocation();

    IdentifiedCollection<IdentifiedSubpipeline> getIdentifiedSubpipelines();

    /**
     * The project's {@code [parameter <id>]} sections.
     */
    IdentifiedCollection<ParameterTemplate> getParameterTemplates();

    /**
     * The project's {@code [bookmark <id>]} sections.
     */
    IdentifiedCollection<Bookmark> getBookmarks();

    /**
     * The templates that models of the {@code java} framework name.
     */
    IdentifiedCollection<ModelTemplate> getModelTemplates();

    <T extends Identified> IdentifiedCollection<T> getCollectionByClass(Class<T> objectClass);

    ProblemSink getProblemSink();

    /**
     * The named types that the project's type expressions and functions may use.
     */
    TypeSet getTypeSet();

    /**
     * The functions that the project's expressions may call, operators included.
     */
    FunctionSet getFunctionSet();

    /**
     * Adds the function to the project's functions.
     */
    default void add(IdentifiedFunction function) {
        getFunctionSet().add(function);
    }

    /**
     * The coordinate reference systems of the project's geometries.
     */
    SRIDSet getSridSet();

    /**
     * A new context to realize expressions in, with no parameter values.
     */
    RealizationContext newRealizationContext();

    /**
     * A new context to realize and run pipelines in, which the caller closes.
     */
    ExecutionContext newExecutionContext();

    /**
     * Sends a problem to the consumer for every object of the project that fails to load.
     */
    void validate(Consumer<Problem> problems);
}
