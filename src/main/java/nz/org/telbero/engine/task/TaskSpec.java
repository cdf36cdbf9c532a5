package nz.org.telbero.engine.task;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import nz.org.telbero.engine.output.PipelineJobContext;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.engine.sched.Scheduler;
import nz.org.telbero.problem.ProblemException;

/**
 * The work for some steps of a pipeline job, done by the worker tasks it makes.  Each spec here stands alone: its
 * tasks pull their input through the steps before them, so no spec waits on another or hands it a result.
 */
public class TaskSpec {

    /**
     * Makes a worker task of a spec.
     */
    public interface TaskFactory {
        WorkerTask newWorkerTask(TaskSpec spec, Scheduler scheduler) throws ProblemException;
    }

    @Getter private final String name;
    @Getter private final PipelineJobContext jobContext;
    @Getter private final List<RealizedStep> steps;
    private final TaskFactory factory;
    @Getter private final List<WorkerTask> workerTasks = new ArrayList<>();

    /**
     * Counts the tuples the spec's tasks put out.
     */
    @Getter private final Meter tuplesOut = new Meter();

    @Getter @Setter private volatile Throwable failure;
    private volatile TaskState state = TaskState.CREATED;

    public TaskSpec(String name, PipelineJobContext jobContext, List<RealizedStep> steps, TaskFactory factory) {
        this.name = name;
        this.jobContext = jobContext;
        this.steps = steps;
        this.factory = factory;
    }

    public WorkerTask newWorkerTask(Scheduler scheduler) throws ProblemException {
        WorkerTask task = factory.newWorkerTask(this, scheduler);
        workerTasks.add(task);
        return task;
    }

    public ExecutionContext getExecutionContext() {
        return jobContext.getExecutionContext();
    }

    public Map<String, Metric> getMetrics() {
        return Map.of("tuples-out", tuplesOut);
    }

    public Map<String, Metric> getProgressMetrics() {
        return Map.of("tuples-out", tuplesOut);
    }

    public boolean isParallelizable() {
        return false;
    }

    public boolean isCreated() {
        return state == TaskState.CREATED;
    }

    public void changeState(TaskState newState) {
        state = newState;
    }

    public boolean allWorkersMatch(Predicate<WorkerTask> predicate) {
        return workerTasks.stream().allMatch(predicate);
    }

    public boolean hasOutstandingDependencies() {
        return false;
    }

    public List<TaskSpec> getDependsOn() {
        return List.of();
    }

    public boolean hasDependency(TaskSpec other) {
        return false;
    }

    public boolean hadDependency(TaskSpec other) {
        return false;
    }

    public void addProcessingResultFromDependency(TaskSpec other, Object result) {
        throw new IllegalStateException(name + " does not depend on " + other.getName());
    }

    public void satisfyDependency(TaskSpec other) {
        throw new IllegalStateException(name + " does not depend on " + other.getName());
    }

    /**
     * Nothing is written for other specs to read.
     */
    public Optional<WritePageBuffer> getOutput() {
        return Optional.empty();
    }

    /**
     * The spec holds nothing itself: the scheduler closes each task as it completes.
     */
    public void close() {
    }

    /**
     * The names of the steps, in the order tuples go through them.
     */
    public String getStepsSummary() {
        return steps.stream().map(RealizedStep::getName).collect(Collectors.joining(" -> "));
    }

    @Override
    public String toString() {
        return String.format("TaskSpec[%s: %s, %s]", name, getStepsSummary(), state);
    }
}
