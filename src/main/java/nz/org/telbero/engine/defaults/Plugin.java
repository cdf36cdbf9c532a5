/*
 * Registers the default plugin's parts with the engine and with each project. At engine level it
 * adds bookmark resolvers, model frameworks, binders, the classifier function framework, output
 * formats, aggregate functions, default types and pipeline output stores, and it also supplies
 * pipeline steps and resource loaders. At project level it adds a table model template and
 * `is_exposed`, then the builtin functions, plus functions read from the project's config as
 * classifier `.txt` files or function jars. `startUp` stores the settings map and the classifier
 * flag, which are later read by `getResourceLoaders` and `addFunctionsFromConfig`.
 */
package nz.org.telbero.engine.defaults;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.Manifest;

import nz.org.telbero.config.ConfigUtils;
import nz.org.telbero.defaults.classifier.ClassifierFunction;
import nz.org.telbero.defaults.classifier.ClassifierFunctionFramework;
import nz.org.telbero.defaults.curves.ContinuousLinearFitter;
import nz.org.telbero.defaults.curves.CurveFitter;
import nz.org.telbero.defaults.curves.FitCurveFunction;
import nz.org.telbero.defaults.curves.LinearFitter;
import nz.org.telbero.defaults.curves.PowerLawFitter;
import nz.org.telbero.defaults.curves.TrapezoidIntegrationFunction;
import nz.org.telbero.defaults.function.BucketFunction;
import nz.org.telbero.defaults.function.BucketRange;
import nz.org.telbero.defaults.function.CombineCoverages;
import nz.org.telbero.defaults.function.LookupFunction;
import nz.org.telbero.defaults.function.MapCoverage;
import nz.org.telbero.defaults.function.Segment;
import nz.org.telbero.defaults.function.SegmentByGrid;
import nz.org.telbero.defaults.function.ToListFunction;
import nz.org.telbero.defaults.function.ToLookupTable;
import nz.org.telbero.defaults.interp.ApplyContinuousFunction;
import nz.org.telbero.defaults.interp.CreateContinuousFunction;
import nz.org.telbero.defaults.interp.StackContinuousFunction;
import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.agg.AggregateFunctionAdapter;
import nz.org.telbero.engine.agg.impl.BucketingAggregateFunction;
import nz.org.telbero.engine.agg.impl.Count;
import nz.org.telbero.engine.agg.impl.Max;
import nz.org.telbero.engine.agg.impl.Mean;
import nz.org.telbero.engine.agg.impl.Median;
import nz.org.telbero.engine.agg.impl.Min;
import nz.org.telbero.engine.agg.impl.Mode;
import nz.org.telbero.engine.agg.impl.Percentile;
import nz.org.telbero.engine.agg.impl.SinglePercentile;
import nz.org.telbero.engine.agg.impl.StandardDeviation;
import nz.org.telbero.engine.agg.impl.Sum;
import nz.org.telbero.engine.bind.DefaultBindingContext;
import nz.org.telbero.engine.data.BookmarkResolvers;
import nz.org.telbero.engine.data.coverage.CoverageFileBookmarkResolver;
import nz.org.telbero.engine.defaults.data.CsvResolver;
import nz.org.telbero.engine.defaults.data.GeoJSONResolver;
import nz.org.telbero.engine.defaults.data.KmlResolver;
import nz.org.telbero.engine.defaults.data.ShapefileBookmarkResolver;
import nz.org.telbero.engine.defaults.data.WfsBookmarkResolver;
import nz.org.telbero.engine.defaults.function.IsExposed;
import nz.org.telbero.engine.defaults.function.LookupBookmark;
import nz.org.telbero.engine.defaults.resource.HttpResourceLoader;
import nz.org.telbero.engine.defaults.resource.SwiftObjectStorageResourceLoader;
import nz.org.telbero.engine.function.ApplyFunction;
import nz.org.telbero.engine.function.FunctionClassLoader;
import nz.org.telbero.engine.function.FunctionContext;
import nz.org.telbero.engine.function.FunctionProvider;
import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.engine.function.JavaFunction;
import nz.org.telbero.engine.function.StringFunctions;
import nz.org.telbero.engine.function.geometry.LayerIntersections;
import nz.org.telbero.engine.function.geometry.SampleCoverage;
import nz.org.telbero.engine.function.geometry.SampleCoverageAtCentroid;
import nz.org.telbero.engine.function.geometry.SampleCoverageOne;
import nz.org.telbero.engine.function.geometry.ToTypedCoverage;
import nz.org.telbero.engine.function.lang.Call;
import nz.org.telbero.engine.function.lang.MergeStruct;
import nz.org.telbero.engine.output.CsvFormat;
import nz.org.telbero.engine.output.FileSystemPipelineOutputStore;
import nz.org.telbero.engine.output.GeoPackagePipelineOutputStore;
import nz.org.telbero.engine.output.GeoJSONFormat;
import nz.org.telbero.engine.output.KmlFormat;
import nz.org.telbero.engine.output.ShapefileFormat;
import nz.org.telbero.engine.output.ShapefileGeotoolsFormat;
import nz.org.telbero.engine.pipeline.ParameterizedPipelineModelFramework;
import nz.org.telbero.engine.pipeline.Step;
import nz.org.telbero.engine.plugin.PluginDescriptor;
import nz.org.telbero.engine.plugin.PluginRuntimeException;
import nz.org.telbero.engine.resource.HasResourceLoaders;
import nz.org.telbero.engine.resource.Resource;
import nz.org.telbero.engine.resource.ResourceLoader;
import nz.org.telbero.engine.rl.DefaultOperators;
import nz.org.telbero.engine.rl.GeometryFunctions;
import nz.org.telbero.engine.rl.LanguageFunctions;
import nz.org.telbero.engine.rl.LogicFunctions;
import nz.org.telbero.engine.rl.MathsFunctions;
import nz.org.telbero.engine.rl.RealizableFunction;
import nz.org.telbero.engine.rl.agg.AggregationFunction;
import nz.org.telbero.engine.spi.HasPipelineSteps;
import nz.org.telbero.engine.steps.EnlargeStep;
import nz.org.telbero.engine.steps.FilterStep;
import nz.org.telbero.engine.steps.GroupByStep;
import nz.org.telbero.engine.steps.JoinStep;
import nz.org.telbero.engine.steps.RelationInputStep;
import nz.org.telbero.engine.steps.SaveStep;
import nz.org.telbero.engine.steps.SelectStep;
import nz.org.telbero.engine.steps.SortStep;
import nz.org.telbero.engine.steps.SubpipelineStep;
import nz.org.telbero.engine.steps.UnnestStep;
import nz.org.telbero.engine.types.TypeRegistry;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The superclass has the same simple name, so it is written out with its full package name.
 */
public class Plugin extends nz.org.telbero.engine.plugin.Plugin
                    implements HasResourceLoaders, HasPipelineSteps, FunctionProvider 
{
	private static final Logger log = LoggerFactory.getLogger(Plugin.class);

	/**
	 * Only `startUp` can clear this flag. When it is false, `addFunctionsFromConfig` adds an INFO
	 * problem, but `.txt` resources are still built as classifier functions.
	 */
	private boolean useV2ClassifierFormat = true;	

	/**
	 * The settings given at start up, such as the [swift] section of settings.ini.
	 */
	private Map<String, List<String>> settings = Collections.emptyMap();
	
	/** 
	 * Attribute should hold a whitespace-delimited list of class names, e.g. Telbero-Function-Classes: class1 class2 class3
	 */
	public static final String FUNCTION_CLASSES_ATTRIBUTE_NAME = "Telbero-Function-Classes";

	/**
	 * The settings key is compared in `startUp`, where its value list must be exactly `["true"]`
	 * for the flag to stay set.
	 */
	private static final String CLASSIFIER_FUNCTIONS_USE_NEW_FORMAT = "classifier-functions.v2-enabled";
	
	/**
	 * The pseudo-resource built from this URI is passed as the source of most items this plugin
	 * registers, so they can be told apart from project-supplied ones.
	 */
	public static final URI DEFAULTS_SOURCE_URI = URI.create("telbero:default-plugin");
	public static final Resource DEFAULTS_SOURCE =	new Resource.PseudoResource(DEFAULTS_SOURCE_URI);
	
	
	/**
	 * This is static, so the default types can be put into an engine's registry without a plugin
	 * instance; `initializeEngine` calls it for its own engine.
	 */
	public static void addDefaultTypeInformation(Engine engine) {
		// Add in all the default type information.
		TypeRegistry.addDefaults(engine.getTypeRegistry());
	}

	/**
	 * The descriptor is only handed to the base plugin class; no other state is set until
	 * `startUp`.
	 */
	public Plugin(PluginDescriptor pDescriptor) {
		super(pDescriptor);
	}

	/**
	 * Every registration here writes into collections owned by the engine. The method always
	 * returns an empty list, so any failure shows up as an exception from the engine's collections
	 * rather than as a problem.
	 */
	@Override
	public List<Problem> initializeEngine(Engine engine) {

		// Add in the default bookmark resolvers
		BookmarkResolvers resolvers = engine.getBookmarkResolvers();
		// One resolver is added per kind of bookmark source, and each is given the engine it
		// resolves against.
		resolvers.add(new ShapefileBookmarkResolver(engine));		
		resolvers.add(new CoverageFileBookmarkResolver(engine));
		resolvers.add(new WfsBookmarkResolver(engine));
		resolvers.add(new CsvResolver(engine));
		resolvers.add(new GeoJSONResolver(engine));
		resolvers.add(new KmlResolver(engine));
		

		// Register the default model frameworks
		
		engine.getModelFrameworks().add(new ParameterizedPipelineModelFramework(engine));
		// The Java model framework goes in after the parameterized pipeline framework, in the
		// engine's model framework list.
		engine.getModelFrameworks().add(new JavaModelFramework());
		// All of the default binders from `DefaultBindingContext` are copied into the engine's
		// binder collection.
		engine.getBinders().addAll(DefaultBindingContext.DEFAULT_BINDERS);

		// Add in the default function frameworks
		
		engine.getFunctionFrameworks().add(new ClassifierFunctionFramework());
		
		// The formats are added by a public helper, so other callers can register the same set on
		// an engine.
		addOutputFormats(engine);
		// `addFunctions` later wraps every aggregate function in the engine as a project function,
		// so the aggregators must already be registered by then.
		addAggregators(engine);
		
		// The same static helper is used here, so the engine gets the default type information.
		addDefaultTypeInformation(engine);		
				
		// Both the file system store and the GeoPackage store are added to the engine's list of
		// pipeline output stores.
		engine.getPipelineOutputStores().add(new FileSystemPipelineOutputStore());
		engine.getPipelineOutputStores().add(new GeoPackagePipelineOutputStore());
		
		// no problems during initialisation
		return Collections.emptyList();
	}

	/**
	 * The base class gets the settings first. The map is then kept for `getResourceLoaders`, which
	 * passes it on to the Swift loader.
	 */
	@Override
	public void startUp(Map<String, List<String>> settings) throws PluginRuntimeException {
		super.startUp(settings);
		this.settings = settings;
		// A missing key defaults to `["true"]`, so the flag stays true. A value of `"false"` gives
		// `["false"]`, and so do `"TRUE"` or two values; none equals `["true"]`, so the flag
		// becomes false.
		useV2ClassifierFormat = settings.getOrDefault(CLASSIFIER_FUNCTIONS_USE_NEW_FORMAT,
				Arrays.asList("true")).equals(Arrays.asList("true"));
		// Turning the setting off does not stop startup; it only logs a warning, and the same flag
		// later produces the INFO problem.
		if (!useV2ClassifierFormat) {
			// classifier v1 functions have been removed, warn the user
			log.warn("Support for v1 classifier functions has been removed, ignoring setting {}",
					CLASSIFIER_FUNCTIONS_USE_NEW_FORMAT);
		}
		
	}
	

	
	/**
	 * The table template is tagged with `DEFAULTS_SOURCE`. The `is_exposed` function goes straight
	 * into the project under the risk-modelling category, and the method always returns an empty
	 * list.
	 */
	@Override
	public List<Problem> initializeProject(Project project, Engine engine) {
		// Register the table model template and add the is_exposed() function to the project
		project.getModelTemplates().add(new TablePipelineModel(), DEFAULTS_SOURCE);
		project.add(new IsExposed().asFunction().builtin("is_exposed", IdentifiedFunction.Category.RISK_MODELLING));
		// no problems during initialisation
		return Collections.emptyList();		
	}


	/**
	 * Problems from config-defined functions are passed to the sink, not thrown. The builtins are
	 * added after them, so config functions are already in the set when the defaults arrive.
	 */
	@Override
	public void addFunctions(Project project, Consumer<Problem> problemSink) {


		// First, add in any functions defined in the project config.
		addFunctionsFromConfig(project).forEach(problemSink);
		
		// `DefaultOperators` is placed with `insertFirst`, not `add` like every other set here,
		// and it is given no source.
		project.getFunctionSet().insertFirst(DefaultOperators.INSTANCE);
		
		// A single `GeometryFunctions`, built for the project's engine, supplies both the
		// predicate list and the function list added below.
		GeometryFunctions geometryFunctions = new GeometryFunctions(project.getEngine());
		
		// Each of these `addAll` calls tags the whole group with `DEFAULTS_SOURCE`.
		project.getFunctionSet().addAll(geometryFunctions.getPredicates(), DEFAULTS_SOURCE);
		project.getFunctionSet().addAll(geometryFunctions.getFunctions(), DEFAULTS_SOURCE);
		project.getFunctionSet().addAll(LogicFunctions.LOGIC_FUNCTIONS, DEFAULTS_SOURCE);
		project.getFunctionSet().addAll(MathsFunctions.FUNCTIONS, DEFAULTS_SOURCE);
		project.getFunctionSet().addAll(StringFunctions.FUNCTIONS, DEFAULTS_SOURCE);
		project.getFunctionSet().addAll(LanguageFunctions.FUNCTIONS, DEFAULTS_SOURCE);
		// The adapter is built from the engine's aggregate functions as they stand now, which is
		// the set filled by `addAggregators` during engine initialisation.
		project.getFunctionSet().addAll(AggregateFunctionAdapter.functions(project.getEngine().getAggregateFunctions()), DEFAULTS_SOURCE);

		LookupBookmark lookupBookmark = new LookupBookmark();
		// `LookupBookmark` is wrapped with its own argument list and returns `Types.ANYTHING`,
		// because a bookmark can resolve to any kind of value.
		project.getFunctionSet().add(RealizableFunction.asFunction(lookupBookmark, lookupBookmark.getArguments(), Types.ANYTHING)
									.builtin("bookmark", IdentifiedFunction.Category.MISC),
				DEFAULTS_SOURCE);
		
		project.getFunctionSet().add(new ToTypedCoverage().builtin("relation_to_coverage", IdentifiedFunction.Category.MISC), DEFAULTS_SOURCE);

		project.getFunctionSet().add(new MergeStruct().builtin("merge", IdentifiedFunction.Category.LANGUAGE), DEFAULTS_SOURCE);
		// A function set holds one function of an id: with --beta, the beta plugin, which starts first, has added
		// this same call already.
		if (!project.getFunctionSet().containsKey("call")) {
			// This is skipped when an earlier plugin has already registered `call`, so that
			// plugin's version stays in the set.
			project.getFunctionSet().add(new Call().builtin("call", IdentifiedFunction.Category.LANGUAGE), DEFAULTS_SOURCE);
		}
		
		// There are three sampling variants: `sample`, `sample_centroid` and `sample_one`. All are
		// registered under the geometry-processing category.
		project.getFunctionSet().add(new SampleCoverage().builtin("sample", IdentifiedFunction.Category.GEOMETRY_PROCESSING), DEFAULTS_SOURCE);
		project.getFunctionSet().add(new SampleCoverageAtCentroid().builtin("sample_centroid", IdentifiedFunction.Category.GEOMETRY_PROCESSING), DEFAULTS_SOURCE);
		project.getFunctionSet().add(new SampleCoverageOne().builtin("sample_one", IdentifiedFunction.Category.GEOMETRY_PROCESSING), DEFAULTS_SOURCE);
		
		project.getFunctionSet().add(new Segment().builtin("segment", IdentifiedFunction.Category.GEOMETRY_PROCESSING), DEFAULTS_SOURCE);
		project.getFunctionSet().add(new SegmentByGrid().builtin("segment_by_grid", IdentifiedFunction.Category.GEOMETRY_PROCESSING), DEFAULTS_SOURCE);

		project.getFunctionSet().add(new LayerIntersections().builtin("layer_intersection", IdentifiedFunction.Category.GEOMETRY_PROCESSING), DEFAULTS_SOURCE);
		// From here on the calls use the `add` overload that takes no source resource.
		project.getFunctionSet().add(new CombineCoverages().builtin("combine_coverages", IdentifiedFunction.Category.GEOMETRY_PROCESSING));
		project.getFunctionSet().add(new MapCoverage().builtin("map_coverage", IdentifiedFunction.Category.GEOMETRY_PROCESSING));

		// `to_list` is an aggregation function, so it is wrapped by
		// `AggregationFunction.asFunction` like `bucket`, `bucket_range`, `stack_continuous` and
		// `fit_curve`.
		project.getFunctionSet().add(AggregationFunction.asFunction(new ToListFunction()).builtin("to_list", IdentifiedFunction.Category.LANGUAGE));

		project.getFunctionSet().add(new LookupFunction().builtin("lookup", IdentifiedFunction.Category.MISC));
		project.getFunctionSet().add(new ToLookupTable().asTelberoFunction().builtin("to_lookup_table", IdentifiedFunction.Category.MISC));
		project.getFunctionSet().add(AggregationFunction.asFunction(new BucketFunction()).builtin("bucket", IdentifiedFunction.Category.MISC));
		// `bucket_range` gets its own new `BucketFunction` to wrap, not the instance registered as
		// `bucket`.
		project.getFunctionSet().add(AggregationFunction.asFunction(new BucketRange(new BucketFunction())).builtin("bucket_range", IdentifiedFunction.Category.MISC));
		
		// The three continuous-function builtins are added together in one `addAll` call. Only
		// `stack_continuous` is an aggregation.
		project.getFunctionSet().addAll(Arrays.asList(new CreateContinuousFunction().asFunction().builtin("create_continuous", IdentifiedFunction.Category.MATHS),
				 								  	  new ApplyContinuousFunction().asFunction().builtin("apply_continuous", IdentifiedFunction.Category.MATHS),
				 								  	  AggregationFunction.asFunction(new StackContinuousFunction()).builtin("stack_continuous", IdentifiedFunction.Category.MATHS)));
		 
		project.getFunctionSet().add(new ApplyFunction().asFunction().builtin("apply", IdentifiedFunction.Category.MATHS));
		
		// The three curve fitters (linear, power law and continuous linear) are handed together to
		// a single `fit_curve` function.
		List<CurveFitter<?>> fitters = Arrays.asList(new LinearFitter(), new PowerLawFitter(), new ContinuousLinearFitter());
		project.getFunctionSet().add(AggregationFunction.asFunction(new FitCurveFunction(fitters)).builtin("fit_curve", IdentifiedFunction.Category.MATHS));

		project.getFunctionSet().add(new TrapezoidIntegrationFunction().builtin("trapz", IdentifiedFunction.Category.MATHS));

	}


	/**
	 * Problems are gathered in a list and returned, not sent to a sink. Only config sections whose
	 * name starts with `project` are searched for the `functions` key. Each resource is chosen by
	 * the suffix of its source path: `.txt` goes to the classifier builder, `.jar` to the jar
	 * loader, and any other suffix is passed over without a problem.
	 */
	private Collection<? extends Problem> addFunctionsFromConfig( Project project) {
		List<Problem> problems = new ArrayList<Problem>();
		if (!useV2ClassifierFormat) {
			problems.add(new Problem(Problem.Severity.INFO, String.format(
					"v2 classifier functions are disabled.  Add `v2-enabled = true` to your settings.ini under the [classifier-functions] section to enable v2")));
		}
		
		// Problems from finding the resources go into the same list as problems from building the
		// functions.
		ConfigUtils.getResources(project, p -> problems.add(p), cs -> cs.getName().startsWith("project"), "functions")
			.forEach((resource) -> {
					if (resource.getSource().getPath().endsWith(".txt")){
						log.debug("Attempting to build function from {}",resource);
						addTextFunction(problems, project, resource);
					}
					else if (resource.getSource().getPath().endsWith(".jar")){
						loadFunctionsFromJar(resource, project, problems);
					}
			});
		return problems;
	}


	/**
	 * The whole resource is read as one string and built as a classifier function, then given an
	 * identity from the resource. On success it is added under its own id, with a supplier that
	 * returns the result already built. On failure its problems are wrapped in a problem naming
	 * `ClassifierFunction` and the resource's source.
	 */
	private void addTextFunction(List<Problem> problems, Project project, Resource resource) {
		String source = resource.getResourceString();
		ResultOrProblems<IdentifiedFunction> built = ClassifierFunction.build(project, source).flatMap(f -> f.identified(resource));
		
		if (built.isPresent()) {
			project.getFunctionSet().add(built.get().getId(), resource, () -> built);
		} else {
			problems.addAll(built
					.composeFailure(Problems.foundWith(ClassifierFunction.class, resource.getSource().toString()))
					.getProblems());
		}
	}
	

	/**
	 * There are five output formats, and two of them are Shapefile writers, each a separate format
	 * object.
	 */
	public void addOutputFormats( Engine engine) {
		engine.getFormats().add(new CsvFormat());
		engine.getFormats().add(new ShapefileFormat());
		engine.getFormats().add(new ShapefileGeotoolsFormat());
		engine.getFormats().add(new GeoJSONFormat());
		engine.getFormats().add(new KmlFormat());
	}

	/**
	 * Every aggregator is tagged with `DEFAULTS_SOURCE`. The four `SinglePercentile` entries pair
	 * a name with its percentile, for example `p90` with 90.
	 */
	public void addAggregators( Engine engine) {
		engine.getAggregateFunctions().add(new Sum(), DEFAULTS_SOURCE);
		engine.getAggregateFunctions().add(new Count(), DEFAULTS_SOURCE);
		engine.getAggregateFunctions().add(new Min(), DEFAULTS_SOURCE);
		engine.getAggregateFunctions().add(new Max(), DEFAULTS_SOURCE);
		engine.getAggregateFunctions().add(new Percentile(), DEFAULTS_SOURCE);
		engine.getAggregateFunctions().add(new Mean(), DEFAULTS_SOURCE);
		engine.getAggregateFunctions().add(new StandardDeviation(), DEFAULTS_SOURCE);
		engine.getAggregateFunctions().add(new Mode(), DEFAULTS_SOURCE);
		engine.getAggregateFunctions().add(new Median(), DEFAULTS_SOURCE);
		engine.getAggregateFunctions().add(new SinglePercentile("p75", 75), DEFAULTS_SOURCE);
		engine.getAggregateFunctions().add(new SinglePercentile("p90", 90), DEFAULTS_SOURCE);
		engine.getAggregateFunctions().add(new SinglePercentile("p95", 95), DEFAULTS_SOURCE);
		engine.getAggregateFunctions().add(new SinglePercentile("p99", 99), DEFAULTS_SOURCE);
		// Both bucketing aggregates are given the engine's aggregate function collection itself,
		// after the plain aggregators have been added to it.
		engine.getAggregateFunctions().add(BucketingAggregateFunction.bucketing(engine.getAggregateFunctions()), DEFAULTS_SOURCE);
		engine.getAggregateFunctions().add(BucketingAggregateFunction.bucketingBy(engine.getAggregateFunctions()), DEFAULTS_SOURCE);
	}
	
	/**
	 * The cast below is unchecked because `isAssignableFrom` is the only check that a loaded class
	 * is an `IdentifiedFunction`. Each exit path before any function loads closes the class
	 * loader. When classes load, the loader is left open, because the registered function
	 * instances come from classes it loaded.
	 */
	@SuppressWarnings("unchecked")
	void loadFunctionsFromJar(Resource jarFunctionResource, Project project, List<Problem> problems) {
		// One context, built on the project's type set, is shared by every function constructed
		// from this jar.
		FunctionContext context = new FunctionContext(project.getTypeSet());
		try {
			// The jar is read from the file that holds the resource, the loader's copy for a remote
			// location; MalformedURLException is reported below as a missing jar.
			URL jarURL = jarFunctionResource.getLocalPath().toUri().toURL();
			// The loader's parent is the class loader that loaded `Engine`, so classes in the jar
			// can resolve the engine's types.
			FunctionClassLoader functionLoader = new FunctionClassLoader(new URL[] {jarURL}, Engine.class.getClassLoader());
			URL manifestUrl = functionLoader.findResource("META-INF/MANIFEST.MF");
			// A jar without a manifest is reported as an error problem, not thrown.
			if (manifestUrl == null) {
				functionLoader.close();
				problems.add(Problem.error("Could not find required META-INF/MANIFEST.MF in %s", jarFunctionResource.getSource()));
			} else {
				Manifest manifest;
				try (InputStream manifestStream = manifestUrl.openStream()) {
					manifest = new Manifest(manifestStream);
				} catch (IOException e) {
					// The loader is closed before the exception is rethrown, and the outer handler
					// reports it as an unreadable manifest.
					functionLoader.close();
					throw e;
				}
				// The attribute is read only from the manifest's main section.
				String functionClasses = manifest.getMainAttributes()
						.getValue(FUNCTION_CLASSES_ATTRIBUTE_NAME);
				if (functionClasses == null) {
					functionLoader.close();
					problems.add(Problem.error("Could not find required %s attribute in manifest of %s",
							FUNCTION_CLASSES_ATTRIBUTE_NAME, jarFunctionResource.getSource()));
					return;
				}
				// The variable is declared outside the loop so the `NoSuchMethodException` handler
				// can name the class. At that point it holds the current iteration's class,
				// because `loadClass` succeeded before `getConstructor` threw.
				Class<?> loadedClass = null;
				List<Problem> jarProblems = Lists.newArrayList();
				// Names are separated by any run of white space.
				for (String functionClassName:functionClasses.trim().split("\\s+")) {
					
					try {
						// Load each listed class from the user's jar and check it is an IdentifiedFunction
						// with a FunctionContext constructor before instantiating it
						
						loadedClass = functionLoader.loadClass(functionClassName);
					
						// A class that is not an `IdentifiedFunction` gives a problem, and the
						// loop carries on to the next name.
						if (!IdentifiedFunction.class.isAssignableFrom(loadedClass)) {
							jarProblems.add(Problem.error("Function class %s must extend %s", functionClassName, IdentifiedFunction.class));
						}
						else {
							Class<IdentifiedFunction> functionClass = (Class<IdentifiedFunction>) loadedClass;
							// `getConstructor` finds only a public constructor whose single
							// parameter is `FunctionContext`.
							Constructor<IdentifiedFunction> constructor = functionClass.getConstructor(FunctionContext.class);
							IdentifiedFunction function = constructor.newInstance(context);
							// A `JavaFunction` is also told the jar's source, as a string.
							if (function instanceof JavaFunction) {
								((JavaFunction)function).setSource(jarFunctionResource.getSource().toString());
							}
							// Each function is registered with the jar resource as its source, as
							// soon as it is built.
							project.getFunctionSet().add(function, jarFunctionResource);
						}
					} catch (NoSuchMethodException e) {
						jarProblems.add(Problem.error(e,"Function class %s does not define %s(%s)", functionClassName, loadedClass.getSimpleName(), FunctionContext.class));
					} catch (ClassNotFoundException e) {
						jarProblems.add(Problem.error(e,"Function class %s does not exist", functionClassName));
					} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
						jarProblems.add(Problem.error(e,"Function class %s could not be instantiated. Cause: %s", functionClassName, e.getMessage()));
					} 
				}
				// Per-class problems are wrapped in one composite problem. Functions that loaded
				// stay registered: for the names `A B` with `B` missing, `A` is added and the
				// composite holds one problem.
				if (!jarProblems.isEmpty()) {
					problems.add(Problem.composite(jarProblems, "Problems found in function jar %s", jarFunctionResource.getSource()));
				}				
			}			
		} catch (MalformedURLException e) {
			// This handles a local path that cannot be made into a URL, reported as a missing jar.
			problems.add(Problem.error(e,"Could not find a jar file at %s", jarFunctionResource.getSource()));
		} catch (IOException e) {
			// This covers the rethrown manifest read failure and any other `IOException` raised
			// inside the `try`.
			problems.add(Problem.error(e,"Could not read manifest file from %s", jarFunctionResource.getSource()));
		}
	}

	
	/**
	 * Each call builds ten new step instances bound to the given engine. The list from
	 * `Arrays.asList` is fixed-size.
	 */
	@Override
	public List<Step> getSteps(Engine engine) {
		return Arrays.asList(new RelationInputStep(engine), 
				new FilterStep(engine), 
				new JoinStep(engine), 
				new UnnestStep(engine), 
				new SelectStep(engine), 
				new SortStep(engine), 
				new GroupByStep(engine), 
				new SaveStep(engine),
				new EnlargeStep(engine),
				new SubpipelineStep(engine));
	}

	/**
	 * The `settings` field is passed here, so a call made before `startUp` gives the Swift loader
	 * the empty map. The returned list can be changed by the caller.
	 */
	@Override
	public List<ResourceLoader> getResourceLoaders(Engine engine) {
		// Register the Swift object storage and HTTP resource loaders.		
		return Lists.newArrayList(new SwiftObjectStorageResourceLoader(engine, settings), new HttpResourceLoader(engine));
	}	
}
