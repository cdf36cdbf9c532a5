/*
 * Holds the project's collections. Each is registered through put in the base locator, keyed by
 * its object class. The project also holds the global type set and an SRID set, which is not
 * registered. Realization and execution contexts are created fresh on each call and report to the
 * engine's problem sink. validate walks every registered collection and reports the problems of
 * each reference whose result has any.
 */
package nz.org.telbero.engine;

import java.net.URI;
import com.codahale.metrics.MetricRegistry;

import java.util.function.Consumer;

import lombok.Getter;

import nz.org.telbero.config.Config;
import nz.org.telbero.engine.bind.DefaultBindingContext;
import nz.org.telbero.engine.bind.ParameterTemplate;
import nz.org.telbero.engine.data.Bookmark;
import nz.org.telbero.engine.model.ModelTemplate;
import nz.org.telbero.engine.pipeline.DefaultExecutionContext;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.IdentifiedSubpipeline;
import nz.org.telbero.engine.rl.DefaultRealizationContext;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.typeset.TypeSet;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ProblemSink;

/**
 * The engine's project: collections of what its config declares, filled by the {@link DefaultProjectBuilder}.
 */
public class DefaultProject extends DefaultIdentifiedLocator implements Project {

    @Getter private final DefaultEngine engine;
    @Getter private final Config config;

    /**
     * Field initializers run in order before the constructor body, so registration goes
     * subpipelines, parameter templates, bookmarks, model templates, then functions. validate
     * visits them in that order because the base keeps a LinkedHashMap.
     */
    @Getter private final IdentifiedCollection<IdentifiedSubpipeline> identifiedSubpipelines =
            put(new IdentifiedCollection.Base<>(IdentifiedSubpipeline.class));

    @Getter private final IdentifiedCollection<ParameterTemplate> parameterTemplates =
            put(new IdentifiedCollection.Base<>(ParameterTemplate.class));

    @Getter private final IdentifiedCollection<Bookmark> bookmarks = put(new IdentifiedCollection.Base<>(Bookmark.class));

    @Getter private final IdentifiedCollection<ModelTemplate> modelTemplates =
            put(new IdentifiedCollection.Base<>(ModelTemplate.class));

    /**
     * The global type set, shared by every project rather than made for this one.
     */
    @Getter private final TypeSet typeSet = TypeSet.GLOBAL_TYPE_SET;

    @Getter private final FunctionSet functionSet = put(new FunctionSet());

    /**
     * Not registered through put, so getCollectionByClass cannot find it and validate skips it.
     */
    @Getter private final SRIDSet sridSet = new SRIDSet();

    public DefaultProject(DefaultEngine engine, Config config) {
        this.engine = engine;
        this.config = config;
    }

    @Override
    public URI getOutputBaseLocation() {
        // Output is placed relative to the config's root location.
        return config.getRootLocation();
    }

    @Override
    public ProblemSink getProblemSink() {
        return engine.getProblemSink();
    }

    @Override
    public RealizationContext newRealizationContext() {
        // Each realization context gets its own new MetricRegistry, and its binding context
        // reports to the same sink as the context itself.
        return new DefaultRealizationContext(this, new MetricRegistry(), new DefaultBindingContext(this, getProblemSink()),
                getProblemSink());
    }

    @Override
    public ExecutionContext newExecutionContext() {
        return new DefaultExecutionContext(this, getProblemSink());
    }

    @Override
    public void validate(Consumer<Problem> problems) {
        for (IdentifiedCollection<?> collection : getCollections()) {
            collection.getReferences().forEach(reference -> {
                if (reference.getResult().hasProblems()) {
                    // All the problems of one reference are wrapped into a single problem that
                    // names the collection's class and the reference's id.
                    problems.accept(Problems.foundWith(collection.getCollectionClass(), reference.getId(),
                            reference.getResult().getProblems().toArray(new Problem[0])));
                }
            });
        }
    }
}
