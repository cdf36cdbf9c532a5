package nz.org.telbero.wizard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field of a {@link Composite} type that the wizard asks for; the tag becomes an annotation of its question.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CompositeField {

    String tagKey() default "";

    String tagValue() default "";
}
