package nz.org.telbero.engine.task;

/**
 * What a {@link WorkerTask} reports after a run: done, failed, or stopped after a page with more input to
 * read, when the scheduler queues it to run again.
 */
public enum ReturnState {
    COMPLETE,
    ERROR_THROWN,
    INPUT_REMAINING
}
