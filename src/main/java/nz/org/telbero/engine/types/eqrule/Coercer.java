package nz.org.telbero.engine.types.eqrule;

/**
 * Converts values of one type to equivalent values of another, such as integers to floating point numbers.
 */
@FunctionalInterface
public interface Coercer {

    Object apply(Object value);
}
