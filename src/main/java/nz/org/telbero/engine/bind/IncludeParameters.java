package nz.org.telbero.engine.bind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a parameters class whose own parameters, those of its class, are parameters of the class that
 * holds it, under their own names (see {@link JavaParameterSet}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IncludeParameters {
}
