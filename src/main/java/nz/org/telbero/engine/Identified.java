package nz.org.telbero.engine;

/**
 * Something that can be found by its id.
 */
public interface Identified {

    String getId();
}
