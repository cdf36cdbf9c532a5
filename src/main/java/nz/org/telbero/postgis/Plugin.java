/*
 * Adds a PostGIS bookmark resolver to the engine when the engine initializes this plugin, and
 * reports no problems.
 */
package nz.org.telbero.postgis;

import java.util.ArrayList;
import java.util.List;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.engine.plugin.PluginDescriptor;

public class Plugin extends nz.org.telbero.engine.plugin.Plugin {

    public Plugin(PluginDescriptor pDescriptor) {
        super(pDescriptor);
    }

    public List<Problem> initializeEngine(Engine engine) {
        List<Problem> problems = new ArrayList<>();
        // Appends to the engine's resolver list rather than replacing it, so resolvers added
        // before stay in place.
        engine.getBookmarkResolvers().add(new PostGISResolver(engine));
        return problems;
    }

}
