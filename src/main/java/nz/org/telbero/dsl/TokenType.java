package nz.org.telbero.dsl;

/**
 * The kind of a {@link Token}.  Each language has its own enum of kinds that implements this.
 */
public interface TokenType {

    String name();
}
