package nz.org.telbero.engine.task;

/**
 * The pages of tuples a task reads from the tasks before it.
 */
public interface ReadPageBuffer {

    long getPagesRead();

    long getTuplesRead();

    /**
     * Whether a page is there to be read.
     */
    boolean hasInput();
}
