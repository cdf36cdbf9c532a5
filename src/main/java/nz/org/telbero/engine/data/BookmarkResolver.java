package nz.org.telbero.engine.data;

import java.util.Set;

import nz.org.telbero.engine.Identified;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Reads the data that bookmarks of some formats point to.
 */
public interface BookmarkResolver extends Identified {

    /**
     * The formats it reads, which a bookmark may name with its {@code format}.
     */
    Set<String> getFormats();

    /**
     * Whether it reads the bookmark: the bookmark names one of its formats, or names none and has a location that it
     * knows by its extension.
     */
    boolean canResolve(Bookmark bookmark);

    /**
     * The bookmark's data, which must be of the given type.
     */
    <T> ResultOrProblems<T> resolve(Bookmark bookmark, BindingContext context, Class<T> dataType);
}
