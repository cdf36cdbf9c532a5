package nz.org.telbero.engine.bind;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Value;

import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Bool;
import nz.org.telbero.engine.types.Integer;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Text;
import nz.org.telbero.engine.types.Type;

/**
 * Reading and using {@link ParameterProperty}s.
 */
public class ParameterProperties {

    /**
     * The keyword of the property that names the bookmark whose settings a bookmark parameter's value is read with.
     */
    public static final String BOOKMARK_TEMPLATE = "bookmark-template";

    @Value
    static class ValuedProperty implements ParameterProperty {
        String keyword;
        String value;
    }

    public static ParameterProperty bookmarkTemplate(String bookmarkId) {
        return new ValuedProperty(BOOKMARK_TEMPLATE, bookmarkId);
    }

    /**
     * The typed property with the keyword.
     */
    public static Optional<ParameterProperty> parse(String keyword) {
        return TypedProperty.ALL.stream().filter(p -> p.getKeyword().equals(keyword)).map(p -> (ParameterProperty) p)
                .findFirst();
    }

    public static List<String> getKeywords() {
        return TypedProperty.ALL.stream().map(TypedProperty::getKeyword).collect(Collectors.toList());
    }

    /**
     * The typed property that fits the result of a realized value, such as a default: numeric for a number.
     */
    public static Set<ParameterProperty> infer(RealizedExpression realized) {
        Type type = Nullable.strip(realized.getResultType());
        if (type.find(Integer.class).isPresent()) {
            return Set.of(TypedProperty.INTEGER);
        } else if (type.isNumeric()) {
            return Set.of(TypedProperty.NUMERIC);
        } else if (type.find(Text.class).isPresent()) {
            return Set.of(TypedProperty.TEXT);
        } else if (type.find(Bool.class).isPresent()) {
            return Set.of(TypedProperty.BOOLEAN);
        }
        return Set.of();
    }

    /**
     * What a parameter with these properties binds its values to, when a typed property says.
     */
    public static Optional<Class<?>> getBindingClass(Set<ParameterProperty> properties) {
        return properties.stream().filter(p -> p instanceof TypedProperty)
                .<Class<?>>map(p -> ((TypedProperty) p).getBindingClass()).findFirst();
    }
}
