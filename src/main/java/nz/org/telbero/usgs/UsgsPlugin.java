/*
 * Hooks USGS ShakeMap reading into the engine: initialization adds a ShakeMap bookmark resolver to
 * the engine's resolvers and reports no problems.
 */
package nz.org.telbero.usgs;

import java.util.Collections;
import java.util.List;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.engine.plugin.Plugin;
import nz.org.telbero.engine.plugin.PluginDescriptor;

/**
 * Initializer for the plugin.
 */
public class UsgsPlugin extends Plugin {

	/**
	 * Plugin Constructor.
	 * 
	 * @param pDescriptor the plugin descriptor.
	 */
	public UsgsPlugin(PluginDescriptor pDescriptor) {
		super(pDescriptor);
	}

	@Override
	public List<Problem> initializeEngine(Engine engine) {
		// Adding to the list leaves any resolvers already registered in place.
		engine.getBookmarkResolvers().add(new UsgsShakeMapResolver(engine));
		return Collections.emptyList();
	}

}
