package nz.org.telbero.engine.types;

/**
 * A type whose values are ordered, so that ranges of them can be formed: {@link #coerce(Object)} gives a
 * {@link Comparable}, and values coerced by one such type compare with each other.
 */
public interface Rangeable extends Type {
}
