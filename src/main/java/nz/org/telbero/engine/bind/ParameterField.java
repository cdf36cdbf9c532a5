package nz.org.telbero.engine.bind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a parameters class as a parameter (see {@link JavaParameterSet}).  An {@code Optional} field
 * is optional, a {@code List} field takes any number of values, and any other field is required unless it has a
 * value already or a {@link #defaultValue()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParameterField {

    /**
     * A default, given as text that is bound like any other value; empty for none.
     */
    String defaultValue() default "";
}
