package nz.org.telbero.engine.pipeline;

/**
 * Realized by steps that give out the tuples of each of their inputs in turn, in the order of their inputs.
 */
public interface Union extends Realized {
}
