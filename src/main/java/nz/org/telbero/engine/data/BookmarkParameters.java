package nz.org.telbero.engine.data;

import java.io.File;
import java.net.URI;
import java.util.Optional;

import lombok.Getter;

import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.rl.RealizationContext;

/**
 * The settings of a bookmark, bound to the public {@link ParameterField} fields of a resolver's subclass of this.
 */
public class BookmarkParameters {

    @ParameterField
    public URI location;

    @ParameterField
    public Optional<String> format = Optional.empty();

    /**
     * The file at the location, once the resolver found that it exists; empty for locations that are not files.
     */
    public Optional<File> validatedFile = Optional.empty();

    @Getter
    Bookmark bookmark;

    @Getter
    BindingContext bindingContext;

    public URI getLocation() {
        return location;
    }

    public Project getProject() {
        return bindingContext.getProject();
    }

    public RealizationContext getRealizationContext() {
        return bindingContext.getRealizationContext();
    }

    /**
     * The kind of data the bookmark gives with these settings.
     */
    public Class<?> getDataType() {
        return Relation.class;
    }
}
