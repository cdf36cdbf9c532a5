/*
 * Registers beta-level features with the engine and with each project. startUp hands the settings
 * to the parent and applies the bootstrap .ini settings, reporting through the given sink.
 * initializeEngine adds a PostGIS output store, the foreach and union pipeline steps, GeoTIFF
 * output and a mosaic coverage bookmark resolver, and returns a warning that beta is enabled.
 * initializeProject marks each added function as beta and registers it as a builtin under a fixed
 * name and category.
 */
package nz.org.telbero.beta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.org.telbero.config.BootstrapIniSettings;
import nz.org.telbero.defaults.function.LazyLookupTable;
import nz.org.telbero.defaults.function.ListToTuple;
import nz.org.telbero.defaults.function.SwitchFunction;
import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.defaults.data.MosaicCoverageResolver;
import nz.org.telbero.engine.defaults.function.LossesByPeriod;
import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.engine.function.geometry.ToRelation;
import nz.org.telbero.engine.function.lang.Call;
import nz.org.telbero.engine.function.lang.RemoveAttr;
import nz.org.telbero.engine.output.GeoTiffFormat;
import nz.org.telbero.engine.plugin.PluginDescriptor;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.engine.problem.SeverityLevel;
import nz.org.telbero.engine.rl.LanguageFunctions;
import nz.org.telbero.engine.steps.ForeachStep;
import nz.org.telbero.engine.steps.UnionStep;
import nz.org.telbero.postgis.PostGISPipelineOutputStore;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.Problems;

/**
 * Register the functions with the project for this plug in and
 * specify they are "beta".
 */
public class Plugin extends nz.org.telbero.engine.plugin.Plugin
{
    /**
     * The error messages for this plug-in
     */
    static final LocalProblems PROBLEMS = Problems.get(LocalProblems.class);

    
    /**
     * Checks the descriptor is correct.
     */
    public Plugin(PluginDescriptor pDescriptor)
    {
        super(pDescriptor);
        // Java only checks this assert when assertions are enabled; otherwise a descriptor with
        // any id is accepted.
        assert (pDescriptor.getPluginId().equals("beta")) : "Beta plugin has the wrong id"; 
    }

    @Override
    public void startUp(Map<String, List<String>> settingsConfig, ProblemSink sink){
    	// The parent's startUp takes only the settings, so the sink reaches BootstrapIniSettings
    	// alone.
    	super.startUp(settingsConfig);
    	
    	// Apply the bootstrap .ini settings
    	new BootstrapIniSettings(settingsConfig,sink);
    }
    
    
    
    @Override
    public List<Problem> initializeEngine(Engine engine)
    {
        // The returned list always holds exactly one problem, the betaEnabled warning.
        List<Problem> problems = new ArrayList<Problem>();
        problems.add(PROBLEMS.betaEnabled());
        // These add to the engine's own shared lists rather than returning anything, so the new
        // store, steps, format and resolver are visible to the rest of the engine.
        engine.getPipelineOutputStores().add(new PostGISPipelineOutputStore());
        engine.getPipelineSteps().add(new ForeachStep(engine));
        // the step that foreach's generated pipeline unions its outputs with
        engine.getPipelineSteps().add(new UnionStep(engine));
        engine.getFormats().add(new GeoTiffFormat());
        engine.getBookmarkResolvers().add(new MosaicCoverageResolver(engine));
        
        return problems;
    }

    @Override
    public List<Problem> initializeProject(Project project, Engine engine)
    {
        List<Problem> problems = new ArrayList<Problem>();
        
        // beta() and builtin() are chained and their result is registered, so each call must
        // return the function itself for the name and category to apply.
        project.getFunctionSet().add(new SwitchFunction().beta().builtin("switch", IdentifiedFunction.Category.LANGUAGE));
        project.getFunctionSet().add(new ListToTuple().beta().builtin("list_to_tuple", IdentifiedFunction.Category.MISC));
        project.getFunctionSet().add(new LossesByPeriod().beta().builtin("losses_by_period", IdentifiedFunction.Category.RISK_METRICS));
        // The two-argument add files remove_attr and to_relation under the defaults plugin's
        // source instead of this plugin's.
        project.getFunctionSet().add(new RemoveAttr().beta().builtin("remove_attr", IdentifiedFunction.Category.LANGUAGE), nz.org.telbero.engine.defaults.Plugin.DEFAULTS_SOURCE);
        project.getFunctionSet().add(new ToRelation().beta().builtin("to_relation", IdentifiedFunction.Category.GEOMETRY_PROCESSING), nz.org.telbero.engine.defaults.Plugin.DEFAULTS_SOURCE);
        
        // Adds the whole shared collection of beta language functions in one call.
        project.getFunctionSet().addAll(LanguageFunctions.BETA_FUNCTIONS);
        
        project.getFunctionSet().add(new LazyLookupTable().beta().builtin("lazy_lookup", IdentifiedFunction.Category.MISC));
        
        // the defaults plugin's call, registered here first as beta starts before it; it leaves its own out
        project.getFunctionSet().add(new Call().beta().builtin("call", IdentifiedFunction.Category.MISC));
        
        // Always empty, as no registration here reports a problem.
        return problems;
    }
    
    /**
     * Local problems
     */
    static interface LocalProblems extends ProblemFactory
    {
        /**
         * Declared at WARNING severity; PROBLEMS is built from this interface through
         * Problems.get.
         */
        @SeverityLevel(Problem.Severity.WARNING)
        Problem betaEnabled(); 
    }
}
