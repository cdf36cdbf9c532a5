package nz.org.telbero.engine.bind;

/**
 * Something a {@link ParameterTemplate} says about the values of a parameter, named by a keyword such as
 * {@code bookmark} or {@code numeric}.
 */
public interface ParameterProperty {

    String getKeyword();

    /**
     * The property's value, for properties that have one (such as {@code bookmark-template: hazards}); else null.
     */
    default String getValue() {
        return null;
    }
}
