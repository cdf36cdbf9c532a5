package nz.org.telbero.engine.task;

import java.util.Optional;

import lombok.Getter;

/**
 * A piece of work that a scheduler's worker runs, again and again until it reports {@link ReturnState#COMPLETE}.
 * Each run does a bounded amount, so that tasks share the workers.
 */
public abstract class WorkerTask {

    @Getter
    private final TaskSpec spec;

    private volatile TaskState state = TaskState.CREATED;

    public WorkerTask() {
        this(null);
    }

    protected WorkerTask(TaskSpec spec) {
        this.spec = spec;
    }

    /**
     * Does the next part of the work.
     */
    public abstract ReturnState run();

    /**
     * Whether the task leaves a result for the specs that depend on its spec (see
     * {@link #consumeProcessingResult()}).
     */
    public abstract boolean producesResult();

    /**
     * The result of a completed task that {@link #producesResult()}, handed over once.
     */
    public Object consumeProcessingResult() {
        return null;
    }

    public Optional<WritePageBuffer> getPageWriter() {
        return Optional.empty();
    }

    public Optional<ReadPageBuffer> getPageReader() {
        return Optional.empty();
    }

    /**
     * Whether the task stopped part way through a page that it will go on with.
     */
    public boolean hasPageInProgress() {
        return false;
    }

    public boolean isReadyToRun() {
        return !isComplete() && !spec.hasOutstandingDependencies();
    }

    public void markStarted() {
        state = TaskState.STARTED;
    }

    public void markComplete() {
        state = TaskState.COMPLETE;
    }

    public boolean isCreated() {
        return state == TaskState.CREATED;
    }

    public boolean isComplete() {
        return state == TaskState.COMPLETE;
    }

    /**
     * Releases what the task holds; called once, when it is complete.
     */
    public void close() {
    }

    public String getSpecNameBrief() {
        return spec.getName();
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", getClass().getSimpleName(), spec == null ? "" : spec.getName());
    }
}
