package nz.org.telbero.engine.bind;

import java.util.List;

import lombok.Getter;

/**
 * A property that says what kind of value a parameter takes, and so what it binds to.
 */
public class TypedProperty implements ParameterProperty {

    /**
     * The value is a bookmark: its id or location, read through the {@code bookmark} function.
     */
    public static final TypedProperty BOOKMARK = new TypedProperty("bookmark", String.class);
    public static final TypedProperty TEXT = new TypedProperty("text", String.class);
    public static final TypedProperty INTEGER = new TypedProperty("integer", Long.class);
    public static final TypedProperty NUMERIC = new TypedProperty("numeric", Double.class);
    public static final TypedProperty BOOLEAN = new TypedProperty("boolean", Boolean.class);

    public static final List<TypedProperty> ALL = List.of(BOOKMARK, TEXT, INTEGER, NUMERIC, BOOLEAN);

    @Getter private final String keyword;
    @Getter private final Class<?> bindingClass;

    private TypedProperty(String keyword, Class<?> bindingClass) {
        this.keyword = keyword;
        this.bindingClass = bindingClass;
    }

    @Override
    public String toString() {
        return keyword;
    }
}
