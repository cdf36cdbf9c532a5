package nz.org.telbero.engine.types;

/**
 * Something that visits types, given data of type {@code T} and giving a result of type {@code U}.
 */
public interface TypeVisitor<T, U> {
}
