// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.data;

import nz.org.telbero.engine.IdentifiedCollection;

public class DefaultBookmarkResolvers extends IdentifiedCollection.Base<BookmarkResolver>
    implements BookmarkResolvers {
}
