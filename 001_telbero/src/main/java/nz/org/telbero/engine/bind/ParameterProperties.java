package nz.org.telbero.engine.bind;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Value;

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
   * What a parameter with these properties binds its values to, when a typed property says.
   */
  public static Optional<Class<?>> getBindingClass(Set<ParameterProperty> properties) {
    return properties.stream().filter(p -> p instanceof TypedProperty)
        .<Class<?>>map(p -> ((TypedProperty) p).getBindingClass()).findFirst();
  }
}
