package nz.org.telbero.engine.task;

/**
 * Where a {@link TaskSpec} is in its run: made, started by its first scheduled task, or done.
 */
public enum TaskState {
    CREATED,
    STARTED,
    COMPLETE
}
