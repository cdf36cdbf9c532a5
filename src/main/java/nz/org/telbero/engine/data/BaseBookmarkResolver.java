/*
 * Binds a bookmark's options to the parameters class P, checks them, and hands the bound object to
 * the subclass's build. resolve binds against a context relative to the bookmark's own file and
 * collects validation problems, plus one for unknown option keys, stopping on any error. It then
 * fills the object's bookmark, context and, for file locations, validatedFile, and checks the
 * requested type against the declared data type and again against the built value. getFormats and
 * canResolve both come from getExtensionsToFormats. The parameter set is built on first use from
 * the type argument of the subclass's declaration.
 */
package nz.org.telbero.engine.data;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.bind.BoundParameters;
import nz.org.telbero.engine.bind.JavaParameterSet;
import nz.org.telbero.engine.bind.ParamProblems;
import nz.org.telbero.engine.bind.Parameter;
import nz.org.telbero.engine.resource.ResourceProblems;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * A resolver whose bookmark settings bind to the parameters class {@code P}, and that picks its bookmarks by format
 * or by the extension of their location.
 */
public abstract class BaseBookmarkResolver<P extends BookmarkParameters> implements BookmarkResolver {

    /**
     * Used by getBookmarkedPath to fetch locations that are not file URIs.
     */
    protected final Engine engine;

    /**
     * Null until the first resolve, then reused by every later call.
     */
    private JavaParameterSet<P> parameterSet;

    public BaseBookmarkResolver(Engine engine) {
        this.engine = engine;
    }

    @Override
    public String getId() {
        // Same class, same id.
        return getClass().getName();
    }

    /**
     * Location extensions (lower case, without the dot) and the format each one means.
     */
    protected abstract Map<String, String> getExtensionsToFormats();

    /**
     * Builds the data from the bound and checked settings.
     */
    protected abstract ResultOrProblems<?> build(P parameters);

    @Override
    public Set<String> getFormats() {
        // Drops repeated formats: tif and tiff both mapping to geotiff give one entry.
        return new LinkedHashSet<>(getExtensionsToFormats().values());
    }

    @Override
    public boolean canResolve(Bookmark bookmark) {
        // A named format decides alone; the location's extension is then never looked at.
        if (bookmark.getFormat().isPresent()) {
            return getFormats().contains(bookmark.getFormat().get());
        }
        // Lower-cased so Dem.TIF matches tif; the dot is required, so datatif does not, and a
        // missing location matches nothing.
        String location = bookmark.getLocation().orElse("").toLowerCase(Locale.ROOT);
        return getExtensionsToFormats().keySet().stream().anyMatch(extension -> location.endsWith("." + extension));
    }

    @Override
    public <T> ResultOrProblems<T> resolve(Bookmark bookmark, BindingContext context, Class<T> dataType) {
        // Relative locations in the options resolve against the file that declared the bookmark.
        BindingContext bookmarkContext = context.withNewRelativeTo(bookmark.getRelativeTo());
        BoundParameters bound = getParameterSet().bind(bookmarkContext, bookmark.getOptions());
        // A copy, so later problems can be appended.
        List<Problem> problems = new ArrayList<>(bound.getValidationProblems());
        if (!bound.getExtraneous().isEmpty()) {
            // Unknown keys are reported with the declared parameter names as hints.
            problems.add(ParamProblems.get().ignoredWithHints(bound.getExtraneous().keySet(),
                    getParameterSet().getDeclared().stream().map(Parameter::getName).collect(Collectors.toList())));
        }
        // Any error among these stops here, before an object is bound.
        if (Problem.hasErrors(problems)) {
            return ResultOrProblems.failed(problems);
        }
        P parameters = getParameterSet().bindToObject(bound).getBoundToObject();
        // These fields are not parameter fields, so the binder leaves them unset.
        parameters.bookmark = bookmark;
        parameters.bindingContext = bookmarkContext;
        // Only file URIs are checked for existence; other schemes reach build unchecked.
        if ("file".equals(parameters.location.getScheme())) {
            File file = new File(parameters.location);
            if (!file.exists()) {
                problems.add(ResourceProblems.get().notFound(parameters.location));
                return ResultOrProblems.failed(problems);
            }
            parameters.validatedFile = Optional.of(file);
        }
        // Checked before build, so asking for a Relation from coverage parameters, which declare
        // TypedCoverage, fails without reading the data.
        if (!dataType.isAssignableFrom(parameters.getDataType())) {
            problems.add(wrongDataType(parameters.getDataType(), dataType));
            return ResultOrProblems.failed(problems);
        }
        // build's problems, warnings included, stay with the result.
        ResultOrProblems<?> built = build(parameters);
        problems.addAll(built.getProblems());
        if (!built.isPresent()) {
            return ResultOrProblems.failed(problems);
        }
        // build returns a wildcard, so the value itself is checked too.
        if (!dataType.isInstance(built.get())) {
            problems.add(wrongDataType(built.get().getClass(), dataType));
            return ResultOrProblems.failed(problems);
        }
        return ResultOrProblems.of(dataType.cast(built.get()), problems);
    }

    /**
     * The bookmarked file: the file at the location, or else a copy of what the engine's resource loaders fetch from
     * it, such as over http.
     */
    protected Path getBookmarkedPath(P parameters) {
        if ("file".equals(parameters.getLocation().getScheme())) {
            return Paths.get(parameters.getLocation());
        }
        // Other schemes go through the resource factory, which gives a local path.
        return engine.getResourceFactory().load(parameters.getLocation()).getLocalPath();
    }

    /**
     * The parameters of {@code P}, the class this resolver is declared with.
     */
    @SuppressWarnings("unchecked")
    protected JavaParameterSet<P> buildParameterSet() {
        Class<?> resolverClass = getClass();
        // Climbs to the direct subclass of this class, whose generic superclass names P; for a
        // direct subclass the loop does not run.
        while (resolverClass.getSuperclass() != BaseBookmarkResolver.class) {
            resolverClass = resolverClass.getSuperclass();
        }
        Type parametersType = ((ParameterizedType) resolverClass.getGenericSuperclass()).getActualTypeArguments()[0];
        return JavaParameterSet.fromBindingClass((Class<P>) parametersType);
    }

    private JavaParameterSet<P> getParameterSet() {
        if (parameterSet == null) {
            parameterSet = buildParameterSet();
        }
        return parameterSet;
    }

    private Problem wrongDataType(Class<?> given, Class<?> wanted) {
        // Simple class names keep the message short.
        return BookmarkProblems.get().wrongDataType(given.getSimpleName(), wanted.getSimpleName());
    }
}
