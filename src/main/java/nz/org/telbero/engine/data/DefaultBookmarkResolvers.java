package nz.org.telbero.engine.data;

import nz.org.telbero.engine.IdentifiedCollection;

/**
 * The engine's bookmark resolvers.
 */
public class DefaultBookmarkResolvers extends IdentifiedCollection.Base<BookmarkResolver>
    implements BookmarkResolvers {
}
