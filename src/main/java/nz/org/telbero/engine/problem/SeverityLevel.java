package nz.org.telbero.engine.problem;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import nz.org.telbero.problem.Problem;

/**
 * The severity of the problems that a {@link ProblemFactory} method makes.  Methods without it make errors.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SeverityLevel {
    Problem.Severity value();
}
