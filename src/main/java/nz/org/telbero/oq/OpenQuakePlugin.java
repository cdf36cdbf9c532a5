/*
 * Registers an OpenQuakeResolver with the engine's bookmark resolvers during engine
 * initialization, so that engine can resolve openquake bookmarks, and reports no problems.
 */
package nz.org.telbero.oq;

import java.util.Collections;
import java.util.List;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.data.BookmarkResolvers;
import nz.org.telbero.engine.plugin.Plugin;
import nz.org.telbero.engine.plugin.PluginDescriptor;
import nz.org.telbero.problem.Problem;

public class OpenQuakePlugin extends Plugin {

    public OpenQuakePlugin(PluginDescriptor pDescriptor) {
        super(pDescriptor);
    }
    
    @Override
    public List<Problem> initializeEngine(Engine engine) {
        BookmarkResolvers resolvers = engine.getBookmarkResolvers();
        // The resolver keeps a reference to the same engine it is registered with.
        resolvers.add(new OpenQuakeResolver(engine));
        
        return Collections.emptyList();
    }
}
