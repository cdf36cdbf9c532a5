package nz.org.telbero.engine.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.bind.DefaultBindingContext;
import nz.org.telbero.engine.bind.InvalidBoundParametersException;
import nz.org.telbero.engine.bind.Parameter;
import nz.org.telbero.engine.bind.ParameterBindingException;
import nz.org.telbero.engine.join.LopsidedJoiner;
import nz.org.telbero.engine.projection.FlatProjector;
import nz.org.telbero.engine.projection.Projector;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.restriction.Restrictor;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.util.FileUtils;
import nz.org.telbero.engine.util.ParentingListener;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemCode;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a skeleton implementation of a pipeline executor
 */
abstract public class DefaultPipelineExecutor implements PipelineExecutor {
	
	    
    private static final Logger log = LoggerFactory.getLogger(DefaultPipelineExecutor.class);
	
    /**
     * Maps a realized interface to a function that returns the type it produces. Populated by the constructor.
     */
    private static Map<Class<?>, Function<? super Realized, Struct>> typeScrapers = new HashMap<>();
	
	protected final Engine engine;
	
    /**
     * Binds the pipeline's unbound parameters that belong to the given step, keyed by the step's own parameter
     * names. Declared parameters that were not supplied get their default values. The result is validated
     * against the step's declared parameters.
     *
     * @param context the binding context to bind values with
     * @param step the step whose declared parameters are bound
     * @param unboundParameters the parameters supplied to the pipeline, keyed by fully qualified name
     * @return the bound parameters, along with any warnings
     * @throws ParameterBindingException if a supplied value could not be bound to its parameter
     * @throws InvalidBoundParametersException if an expression could not be realized or the bound parameters are invalid
     */
    public ResultOrProblems<Map<String, List<?>>> filterParams(BindingContext context, NamedStep step, Map<String, List<?>> unboundParameters) {
        List<Problem> warnings = new ArrayList<>();
        
        List<Parameter> parameters = step.getTarget().getDeclaredParameters();
        Map<String, List<?>> filtered = Maps.newHashMapWithExpectedSize(parameters.size());
        for (Parameter parameter : parameters) {
        	// Unbound parameter names are prefixed with the step name
            String fqn = step.getName() + '.' + parameter.getName(); // Fully qualified name
            // A null map means nothing was supplied, so every declared parameter falls back to its
            // default.
            if (unboundParameters != null && unboundParameters.containsKey(fqn)) {
            	// parameter exists - process and add to list filtered
                List<?> fqnValue = bindUnbound(context, parameter, unboundParameters.get(fqn))
                    .stream()
                    // warnings are collected, problems are reported as found with this parameter
                    .map(r -> r.drainWarnings(p -> warnings.add(p), (sev, probs) -> Problems.foundWith(parameter, probs)))
                    .map(r -> r.orElseThrow(probs -> new ParameterBindingException(parameter, probs)))
                    .collect(Collectors.toList());
                
                // The result is keyed by the short name, not the qualified one. For example, step
                // "input" with parameter "layer" is looked up as "input.layer" but stored as
                // "layer".
                filtered.put(parameter.getName(), fqnValue);
            } else {
            	filtered.put(parameter.getName(), parameter.getDefaultValues(context));
            }
        }
        // This may throw InvalidBoundParametersException, after defaults have been filled in.
        context.validateBoundParameters(parameters, filtered);
        return ResultOrProblems.of(filtered, warnings);
    }
	    
    /**
	 * Realizes each step of the pipeline within the given context.
	 * 
	 * Failures are not thrown but recorded against the realized step, so that the
	 * remaining steps can still be realized. A step whose dependencies failed is
	 * failed as well.
	 * 
     * @param context the execution context in which to construct the realized pipeline
     * @param pipeline the pipeline to realize
     * @return the realized pipeline
	 */
	@Override
	public RealizedPipeline realize(@NonNull ExecutionContext context, @NonNull Pipeline pipeline) {		

		List<RealizedStep> steps = pipeline.visit((step, dependencies) -> {
		    Struct struct = Struct.of(); // stays empty unless the step realizes successfully
		    ResultOrProblems<? extends Realized> realized = null;
	        List<Problem> warnings = new ArrayList<>();
	        
	        Map<String, List<?>> subParameters = Collections.emptyMap();
	        // A binding failure becomes a failed result instead of a throw. This leaves realized
	        // non-null, so the dependency check and the step's own realization are skipped.
	        try {
    		    // Now filter the list of unbounds for the operation.
	            subParameters = filterParams(context.getBindingContext(), step, pipeline.getUnboundParameters()).drainWarnings(p -> warnings.add(p)).get();
	        } catch (ParameterBindingException | InvalidBoundParametersException e) {
	            realized = ResultOrProblems.failed(Problems.caught(e));
	        }
    		    
    		if (realized == null) {
    		    // if any dependencies failed, then we automatically fail this step, as a shortcut
    		    List<Problem> depenencyFailures = dependencies.stream()
    		       .filter(RealizedStep::isFailed)
    		       .map(fs -> Problems.get(PipelineProblems.class).failedDependencies(fs.getStepName()))
    		       .collect(Collectors.toList());
    		    // One problem is added per failed dependency, naming that dependency's step.
    		    if (!depenencyFailures.isEmpty()) {
    		        realized = ResultOrProblems.failed(depenencyFailures);
    		    } else {
        			// If we're here, the parameters were bound, so realize the step with its
        			// dependencies and bound parameters
    		        realized = step.realize(new RealizationInputImpl(context, step.getName(), dependencies, subParameters))
    		                .withMoreProblems(warnings);
                    // A null from the step is treated as a programming error and thrown, not
                    // recorded as a failed step.
                    if (realized == null) {
                        throw new NullPointerException("Step " + step + " realized a null result");
                    }
                    // If realization failed, the struct stays empty.
                    struct = realized.map(r -> scrapeProducedType(step, r)).orElse(Struct.of());
    		    }
    		}
			RealizedStep processed = new RealizedStep(step, realized, subParameters, dependencies, struct);
			// The back-links are added only after the RealizedStep is constructed, so each
			// dependency gains the finished step as a dependent.
			for (RealizedStep dependency : dependencies) {
				dependency.addDependent(processed);
			}
			return processed;
		});
		return new RealizedPipeline(context, pipeline, steps);		
	}

	/**
	 * Constructs a new execution context for the supplied project
	 * 
	 * @param project the project to create the ExecutionContext for
	 * 
     * @return an execution context for the project
	 */
    public ExecutionContext newExecutionContext(Project project) {
        // Each call creates a new temp directory, which stays on disk until the context is closed.
        return new Ctx(project);
    }

    private Struct scrapeProducedType(NamedStep step, Realized realized) {
	    // The lookup is an exact match on the interface that Realized.getRealizedInterface
	    // resolves. A realized object whose interface has no entry throws TelberoException,
	    // which is not caught here and is not recorded as a failed step.
	    Function<? super Realized, Struct> typeScraper = typeScrapers.get(Realized.getRealizedInterface(realized.getClass()));
	    if (typeScraper == null) {
	        throw new TelberoException(String.format("Step %s realized an unsupported operation - %s", step, realized.getClass()));
	    }
	    return typeScraper.apply(realized);
    }

	public enum ProblemCodes implements ProblemCode {
	    /**
	     * The given expression could not be realized. Parameters 
	     * <ol>
	     * <li>Parameter name</li>
	     * <li>Expression which was realized</li>
	     * </ol>
	     */
	    PARAMETER_EXPRESSION_NOT_REALIZABLE,
	    /**
	     * The given expression is not the correct type
	     * <ol>
	     * <li>Parameter name</li>
	     * <li>Parameter expected type</li>
	     * <li>Expression which was realized</li>
	     * <li>Expression class</li>
	     * </ol>
	     */
	    PARAMETER_WRONG_EXPRESSION_TYPE,
	}
    
    private class Ctx implements ExecutionContext {

        private final Project project;
        private final Engine engine;
        
        private final Path tempDirectory;
        private final MetricRegistry metricRegistry = new MetricRegistry();
        private final BindingContext bindingContext;
        private final ExpressionRealizer expressionRealizer;

        Ctx(Project project) {
            this.project = project;
            this.engine = project.getEngine();
            try {
                // The directory is created under the engine's temp directory. An IOException is
                // rethrown unchecked, so construction either fully succeeds or fails.
                this.tempDirectory = Files.createTempDirectory(engine.getTempDirectory(), "execution-context-");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // The binding context and the expression realizer come from the same realization
            // context.
            RealizationContext realizationContext = project.newRealizationContext();
            this.bindingContext = new DefaultBindingContext(project, realizationContext, tempDirectory);
            this.expressionRealizer = realizationContext.getExpressionRealizer();
        }

        @Override
        public PipelineExecutor getPipelineExecutor() {
            // This returns the enclosing executor that created the context.
            return DefaultPipelineExecutor.this;
        }

        public ExecutionContext createNestedContext(String name) {
            // The child is a full new context with its own temp directory, sibling to this one
            // under the engine's temp directory. Closing this context does not remove the child's
            // directory, so the child must be closed itself.
            Ctx child = new Ctx(project);
            // The child's registry gets a listener that holds this registry and the prefix name +
            // '.', e.g. "sub." for name "sub".
            child.metricRegistry.addListener(new ParentingListener(metricRegistry, name + '.')); 
            return child;
        }

        /**
         * Closing checks that the directory exists, so closing twice does no harm. A deletion
         * failure is logged, never thrown.
         */
        public void close() {
            try {
                if (Files.exists(tempDirectory)) {
                    FileUtils.removeDirectory(tempDirectory);
                }
            } catch (IOException e) {
                log.warn("could not delete execution context temp directory", e);
            }
        }

        /**
         * The supplied temp directory is adopted, so close() will delete it. The metric registry
         * is always a fresh one.
         */
        public Ctx(Project project, Engine engine, Path tempDirectory, BindingContext bindingContext,
                ExpressionRealizer expressionRealizer) {
            super();
            this.project = project;
            this.engine = engine;
            this.tempDirectory = tempDirectory;
            this.bindingContext = bindingContext;
            this.expressionRealizer = expressionRealizer;
        }

        @Override
        public Project getProject() {
            return project;
        }

        public Engine getEngine() {
            return engine;
        }

        public Path getTempDirectory() {
            return tempDirectory;
        }

        @Override
        public MetricRegistry getMetricRegistry() {
            return metricRegistry;
        }

        @Override
        public BindingContext getBindingContext() {
            return bindingContext;
        }

        @Override
        public ExpressionRealizer getExpressionRealizer() {
            return expressionRealizer;
        }
    }
	
	/**
	 * Default non parallel implementation
	 */
	private static final int DEFAULT_SINGLE_THREADED = 1;

	/**
	 * By default the number of threads to use is 1, i.e. non-parallel
	 */
	private int numThreads = DEFAULT_SINGLE_THREADED;

	/**
	 * Gets the number of threads for this executor. By default it is 1, i.e. not
	 * parallel
	 */
	@Override
	public int getNumThreads() {
		return this.numThreads;
	}
	
	/**
	 * Sets the number of threads (parallelism) for executing Pipelines.
	 * 
	 * 1 or less means no parallelism & single threaded.
	 * 
	 * @param numThreads
	 *            the number of threads
	 */
	public void setNumThreads(int numThreads) {
		this.numThreads = numThreads;
	}
    
    public boolean isParallelizationEnabled() {
        // Only values above 1 enable parallelism. Zero and negative counts behave as
        // single-threaded.
        return numThreads > 1;
    }

    List<ResultOrProblems<?>> bindUnbound(BindingContext context, Parameter parameter, List<?> values) {
        if (values == null) {
            return null;
        }
    	List<ResultOrProblems<?>> bound = Lists.newArrayListWithExpectedSize(values.size());
    	for (Object value : values) {
        	// The value is kept as-is when it is not an Expression, or when the parameter's type
        	// accepts that expression class. For example, a parameter typed Expression receives
        	// the expression unrealized.
        	if (!(value instanceof Expression) || parameter.getType().isAssignableFrom(value.getClass())) {
        		// if the value is not an expression or it is an expression but the parameter needs an expression 
        		bound.add(ResultOrProblems.of(value));
        	} else {
        		// otherwise the expression is realized and evaluated to get the value(s)
        		bound.addAll(mapExpressionToValue(context, parameter, (Expression) value));
        	}
    	}
    	return bound;
    }
    
    private List<ResultOrProblems<?>> mapExpressionToValue(BindingContext context, Parameter parameter, Expression expr) {
		List<ResultOrProblems<?>> bound = new ArrayList<>();
		// Realize the expression without any input, accepting any (nullable) result type
		ResultOrProblems<RealizedExpression> realized = context.getRealizationContext().getExpressionRealizer().realize(Nullable.of(Types.ANYTHING), expr);
		if (realized.hasErrors()) {
			// If the parameter is expecting an expression then the supplied expression is of the wrong type for it
			if (Expression.class.isAssignableFrom(parameter.getType())) 
				throw new InvalidBoundParametersException(Problem.error(ProblemCodes.PARAMETER_WRONG_EXPRESSION_TYPE, parameter.getName(), parameter.getType().getSimpleName(), expr.toSource(), expr.getClass().getSimpleName()));
			throw new InvalidBoundParametersException(Problem.error(ProblemCodes.PARAMETER_EXPRESSION_NOT_REALIZABLE, parameter.getName(), expr.toSource()).withChildren(realized.getProblems()));
		} else {
			RealizedExpression re = realized.get();
			Type rType = Nullable.strip(re.getResultType());
			Optional<RSList> listType = rType.find(RSList.class); 
			// A list result is spread out so that each element becomes its own bound value. For
			// example, an expression giving [1, 2, 3] yields three values, each mapped using the
			// list's element type.
			if (listType.isPresent()) {
				rType = listType.get().getContainedType();
				// it's a list; so we're going to try to map this back into the parameter list.
				Function<Object, ResultOrProblems<?>> valueMapper = getMapper(context, parameter, rType);
				((List<?>) re.evaluate(null)).stream().map(v -> valueMapper.apply(v)).forEachOrdered(v -> bound.add(v));
			} else {
				Function<Object, ResultOrProblems<?>> valueMapper = getMapper(context, parameter, rType);
				bound.add(valueMapper.apply(re.evaluate(null)));
			}
		}
		return bound;
    }
   
    /**
     * @param context the current project context for binding
     * @param param the param type expecting to be kept
     * @param sourceType the type that is to be mapped 
     * @return a function which will map instances of sourceType to param's type, wrapped up in a bindable object result
     */
    private Function<Object, ResultOrProblems<?>> getMapper(BindingContext context, Parameter param, Type sourceType) {
    	Class<?> source = sourceType.internalType();
        // Whole-number results arrive as Long. A Double parameter gets the widened value, so 3
        // becomes 3.0.
        if (param.getType().equals(Double.class) && source.equals(Long.class)) {
            return x -> ResultOrProblems.of(((Long) x).doubleValue());
        }
        // A Long outside the int range is a problem, not a value wrapped to its low 32 bits.
        if (param.getType().equals(Integer.class) && source.equals(Long.class)) {
        	return x -> ((Long) x).intValue() == (Long) x ? ResultOrProblems.of(((Long) x).intValue())
        			: ResultOrProblems.error("%s is outside the range of an integer", x);
        }
        // Any other type mismatch is bound from the value's string form, so the binding context's
        // parsing rules decide the result.
        if (!param.getType().equals(sourceType.internalType())) {
        	return x -> context.bind(x.toString(), param.getType());
        }
        return x -> ResultOrProblems.of(x);
    }
	
	/**
	 * Every instance writes into the static typeScrapers map, so all executors share it.
	 * Constructing another executor puts the same keys again, replacing the earlier functions with
	 * equivalent ones.
	 */
	public DefaultPipelineExecutor(Engine engine) {
		super();
		typeScrapers.put(Relation.class, o -> ((Relation) o).getType());
		typeScrapers.put(Restrictor.class, o -> ((Restrictor) o).getSourceType());
		typeScrapers.put(Projector.class, o -> ((Projector) o).getProjectedType());
		typeScrapers.put(FlatProjector.class, o -> ((FlatProjector) o).getProjectedType());
		typeScrapers.put(LopsidedJoiner.class, o -> ((LopsidedJoiner) o).getJoinedType());
		typeScrapers.put(Collector.class, o -> ((Collector) o).getTargetType());
		// A sink produces no output, so its type is the empty struct.
		typeScrapers.put(SinkConstructor.class, o -> Struct.EMPTY_STRUCT);
		this.engine = engine;
	}

}
