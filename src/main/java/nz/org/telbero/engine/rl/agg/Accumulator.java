package nz.org.telbero.engine.rl.agg;

/**
 * The state of an aggregation of one group of rows.
 */
public interface Accumulator {

    /**
     * Adds a row (an input of the realized aggregate expression) to this group.
     */
    void accumulate(Object input);

    /**
     * An accumulator holding the rows of this and the other one, which came from the same realized expression.  It
     * may be this, the other or a new one.
     */
    Accumulator combine(Accumulator other);

    /**
     * The result for the rows accumulated.
     */
    Object process();

    /**
     * Whether nothing has been accumulated.
     */
    boolean isEmpty();
}
