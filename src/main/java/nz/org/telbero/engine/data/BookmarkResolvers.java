package nz.org.telbero.engine.data;

import java.util.Optional;
import java.util.TreeSet;

import nz.org.telbero.engine.IdentifiedCollection;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * The engine's bookmark resolvers, in the order they were added.
 */
public interface BookmarkResolvers extends IdentifiedCollection<BookmarkResolver> {

    /**
     * The first resolver that reads the bookmark.
     */
    default Optional<BookmarkResolver> getResolver(Bookmark bookmark) {
        return getAll().stream().filter(resolver -> resolver.canResolve(bookmark)).findFirst();
    }

    /**
     * The bookmark's data as the given type, from the resolver that reads it; problems come grouped under the
     * bookmark.
     */
    default <T> ResultOrProblems<T> resolve(Bookmark bookmark, BindingContext context, Class<T> dataType) {
        ResultOrProblems<T> result = getResolver(bookmark)
                .map(resolver -> resolver.resolve(bookmark, context, dataType))
                .orElseGet(() -> ResultOrProblems.failed(noResolver(bookmark)));
        return result.composeProblems((severity, problems) -> Problems.foundWith(Bookmark.class, bookmark.getId(),
                problems.toArray(new Problem[0])));
    }

    private Problem noResolver(Bookmark bookmark) {
        if (bookmark.getFormat().isPresent()) {
            TreeSet<String> formats = new TreeSet<>();
            getAll().forEach(resolver -> formats.addAll(resolver.getFormats()));
            return BookmarkProblems.get().unknownFormat(bookmark.getFormat().get(), String.join(", ", formats));
        }
        return bookmark.getLocation().map(location -> BookmarkProblems.get().noResolverFor(location))
                .orElseGet(() -> GeneralProblems.get().required("location"));
    }
}
