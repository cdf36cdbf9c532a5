package nz.org.telbero.engine.task;

/**
 * The pages of tuples a task writes for the tasks after it.  A bounded buffer that is full holds its writer back.
 */
public interface WritePageBuffer {

    boolean isFull();

    long getTuplesWritten();

    /**
     * No more pages will be written.
     */
    void markComplete();
}
