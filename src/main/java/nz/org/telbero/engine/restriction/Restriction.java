package nz.org.telbero.engine.restriction;

/**
 * Which of a model's output tuples are kept; {@link #NONE} keeps them all.
 */
public interface Restriction {

    Restriction NONE = new Restriction() {
    };
}
