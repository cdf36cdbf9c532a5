package nz.org.telbero.engine.data;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Value;

import nz.org.telbero.engine.Identified;
import nz.org.telbero.engine.bind.BindingContext;

/**
 * A named source of data, as a project's {@code [bookmark <id>]} section declares it: its {@code location}, an
 * optional {@code format}, and the options of the {@link BookmarkResolver} that reads it.
 */
@Value
public class Bookmark implements Identified {

    String id;

    /**
     * What relative locations in the options resolve against: the file the bookmark was declared in.
     */
    URI relativeTo;

    /**
     * The bookmark's settings by key, unbound.
     */
    Map<String, List<?>> options;

    /**
     * The project's bookmark with the given id, else a bookmark of just the given location, relative to the context's
     * location.
     */
    public static Bookmark lookup(String idOrLocation, BindingContext context) {
        return context.getProject().getBookmarks().getOr(idOrLocation).orElseGet(
                () -> new Bookmark(idOrLocation, context.getRelativeTo(), Map.of("location", List.of(idOrLocation))));
    }

    public Optional<String> getLocation() {
        return first("location");
    }

    public Optional<String> getFormat() {
        return first("format");
    }

    private Optional<String> first(String key) {
        List<?> values = options.get(key);
        return values == null || values.isEmpty() ? Optional.empty() : Optional.of(values.get(0).toString());
    }
}
