package nz.org.telbero.engine.pipeline;

import nz.org.telbero.engine.Tuple;

/**
 * Where the tuples that end a pipeline go, such as an output that a step saves.
 */
public interface Sink {

    void accept(Tuple tuple);

    /**
     * No more tuples come: completes what they went to.
     */
    void finish();
}
