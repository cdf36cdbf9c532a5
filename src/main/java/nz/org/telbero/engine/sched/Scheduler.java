package nz.org.telbero.engine.sched;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.output.PipelineJobContext;
import nz.org.telbero.engine.pipeline.ExecutionException;
import nz.org.telbero.engine.pipeline.ExecutionResult;
import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.engine.pipeline.Sink;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.engine.task.ReturnState;
import nz.org.telbero.engine.task.SinkTask;
import nz.org.telbero.engine.task.TaskSpec;
import nz.org.telbero.engine.task.TaskState;
import nz.org.telbero.engine.task.WorkerTask;
import nz.org.telbero.engine.task.WritePageBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The thread based scheduler.  Spawns a number of threads to execute tasks.
 */

public class Scheduler implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(Scheduler.class);
	
	/**
	 * Sentinel returned by findNextTask when the waiting list is empty. It is only compared by
	 * identity and never handed to a worker.
	 */
	private static final WorkerTask NO_TASKS_WAITING = new WorkerTask() {
		@Override
		public ReturnState run() { return null; }

		@Override
		public boolean producesResult() {
			return false;
		}
	};

	/**
	 * Sentinel returned by findNextTask when tasks are waiting but none is ready to run. Together
	 * with zero running workers, this is what checkForDeadlock treats as a deadlock.
	 */
	private static final WorkerTask NO_TASKS_READY = new WorkerTask() {
		@Override
		public ReturnState run() { return null; }

		@Override
		public boolean producesResult() {
			return false;
		}
	};
	
	
	// number of milliseconds to wait if there is work to do in the scheduler,
	// but no workers are available **and** all workers have processed their tasks -
	// we sleep for this duration on the scheduler's synchronisation mutex to wait for
	// either a worker to finish, or a join call to be made.
	public static final int MAX_WAIT_MILLISECS = 100;

	
	/** list of worker objects, each representing a thread they spawn */
	private List<Worker> workers = new ArrayList<>();
	
	/** list of threads, one running each of the workers */
	private List<Thread> workerThreads = new ArrayList<>();	
	
	/** list of tasks in the scheduler that are ready to be run */
	private List<WorkerTask> waitingTasks = new ArrayList<>();	

	/** list of tasks in the scheduler that are running */
	private List<WorkerTask> runningTasks = new ArrayList<>();	

	/** list of tasks in the scheduler that have completed */
	private List<WorkerTask> completedTasks = new ArrayList<>();	
	
	/** used for when sleeping so we can be woken */
	private Object sleepMutex = new Object();
	
	private final int numThreads;
	private final int maxThreadsPerTask;
	
	private final ProblemSink problemSink;
	
	private Object joinMutex = new Object();
	
	private boolean threadActive = true;
	
	/** debugging code really - should be removed at some point */
	boolean detectDeadlocks = true;

	/** true if a worker has been notified it's finished, but we haven't processed its results yet */
	private boolean workerFinished = false;

	private boolean taskProducedNoData = true;
	
	/**
	 * Creates one worker and one thread per requested thread, with ids starting at 1. The threads
	 * are daemons so they never keep the JVM alive, and none start until run() calls startWorkers.
	 */
	public Scheduler(int threads, int maxThreadsPerTask, ProblemSink problemSink) {
		this.numThreads = threads;
		this.maxThreadsPerTask = maxThreadsPerTask;
		this.problemSink = problemSink;
		for(int id = 1;id <= numThreads;id++) {
			Worker worker = new Worker(id, this);
			workers.add(worker);
			Thread thread = new Thread(worker);
			thread.setDaemon(true);
			thread.setName(String.format("execution-worker-%d", id));
			workerThreads.add(thread);
		}
	}
	
	void startWorkers() {
		workerThreads.forEach(Thread::start);
	}

	private void stopWorkers() {
		workers.forEach(Worker::stop);
	}

	/**
	 * Only raises when tasks are waiting, none is ready and no worker is busy. In that state
	 * nothing can ever change. Before throwing it logs why each waiting spec is blocked, and one
	 * task may be listed under several causes.
	 */
	private void checkForDeadlock(WorkerTask nextTask, long numWorkersRunning) {
		if (detectDeadlocks && nextTask == NO_TASKS_READY && numWorkersRunning == 0) {
			log.error("Deadlock detected!  No worker threads are running and all tasks are blocked");
			
			// output a summary
			Map<TaskSpec, List<WorkerTask>> blockedOnFullOutput = new HashMap<>();
			Map<TaskSpec, List<WorkerTask>> blockedOnDependencies = new HashMap<>();
			Map<TaskSpec, List<WorkerTask>> blockedOnNoInput = new HashMap<>();
			
			for(WorkerTask task : waitingTasks) {
				// check if buffer is full
				if (task.getPageWriter().map(pr -> pr.isFull()).orElse(false)) {
					blockedOnFullOutput.computeIfAbsent(task.getSpec(), k -> new ArrayList<>()).add(task);
				}
				
				// check against dependencies
				if (task.getSpec().hasOutstandingDependencies()) {
					blockedOnDependencies.computeIfAbsent(task.getSpec(), k -> new ArrayList<>()).add(task);					
				}
				
				// check if we are blocked because we have no input to read
				if (task.getPageReader().map(pr -> pr.getPagesRead() != 0 && !pr.hasInput()).orElse(false)) {
					blockedOnNoInput.computeIfAbsent(task.getSpec(), k -> new ArrayList<>()).add(task);					
				}
			}
			
			if (!blockedOnFullOutput.isEmpty()) {
				log.warn("  Blocked on full output:");
				blockedOnFullOutput.forEach((spec, tasks) -> {
					log.warn("    {}", spec);
				});
			}
			if (!blockedOnDependencies.isEmpty()) {
				log.warn("  Blocked on dependencies:");
				blockedOnDependencies.forEach((spec, tasks) -> {
					log.warn("    {} - depending on {}", spec, spec.getDependsOn());
				});
			}			
			if (!blockedOnNoInput.isEmpty()) {
				log.warn("  Blocked on no input:");
				blockedOnNoInput.forEach((spec, tasks) -> {
					log.warn("    {} - {} / {} tasks blocked", spec, tasks.size(), spec.getWorkerTasks().size());
				});				
			}
			
			if (!completedTasks.isEmpty()) {
				log.warn("  Completed Tasks:");
				completedTasks.stream().map(WorkerTask::getSpec).collect(Collectors.toSet()).forEach(spec -> {
					log.warn("    {}", spec);
				});
			}
			
			// This propagates out of runOnce and run(), so the scheduler loop ends and stops the workers. The
			// failure is set on the blocked specs, so the process() waiter, woken here, fails fast.
			TelberoException deadlocked = new TelberoException("Scheduler deadlocked - no tasks can run");
			synchronized (joinMutex) {
				waitingTasks.forEach(task -> task.getSpec().setFailure(deadlocked));
				joinMutex.notifyAll();
			}
			throw deadlocked;
		}
	}
	
	long numWorkersRunning() {
		return workers.stream().filter(p -> p.isRunning()).count();
	}
	
	/**
	 * Searches for the next task to run, then makes a call to a free worker thread to
	 * run it.  This method will **always** return quickly - it does not wait for a 
	 * task to run.
	 * 
	 * @return true if there is work to perform 
	 */
	synchronized boolean runOnce() {
		
		// count those that are running
		long numWorkersRunning = numWorkersRunning();
		
		// With every worker busy there is nothing to hand out. Returning false sends the loop to
		// waitForNotify.
		if (numWorkersRunning == workers.size()) {
			return false;
		}
		
		// process any results from the threads - free up workers to 
		// run again - may also cause a sink blocking to become unblocked
		processWorkerResults();
		
		// find the next available task
		WorkerTask toRun = findNextTask();
		
		// if there is no task currently able to run, loop until we find one
		if (toRun == NO_TASKS_WAITING || toRun == NO_TASKS_READY) {
			// This uses the count taken before processWorkerResults. Workers that finished in the
			// meantime therefore still count as running for this check.
			checkForDeadlock(toRun, numWorkersRunning);
			return false;
		} else {
			Worker worker = findFreeWorker(toRun);
			if (worker == null) {
				// A worker can be idle yet still hold an unprocessed result, and findFreeWorker
				// skips such workers.
				log.error("Only {}/{} workers running, but scheduler couldn't find free worker", numWorkersRunning, workers.size());
				return false;
			}
			
			// mark task as running and remove from waiting
			waitingTasks.remove(toRun);
			runningTasks.add(toRun);
			toRun.markStarted();
			ensureSpecIsStarted(toRun);
			log.debug("Running task {} on {}", toRun, worker);
			worker.runTask(toRun);
			return true;
		}
	}

	private void ensureSpecIsStarted(WorkerTask task) {
		// need to start this spec if it hasn't been, and register any metrics
		TaskSpec spec = task.getSpec();
		// Only the first task of a spec to be scheduled starts it. After that the spec leaves the
		// created state, so metrics are registered once per spec under "<specNameBrief>.<key>".
		if (spec.isCreated()) {
			spec.changeState(TaskState.STARTED);
			
			// register the metrics
			MetricRegistry registry = spec.getExecutionContext().getMetricRegistry();
			for(Entry<String,Metric> metricEntry : spec.getMetrics().entrySet()) {
				String name = task.getSpecNameBrief() + "." + metricEntry.getKey();
				registry.register(name, metricEntry.getValue());
			}
			
			for(Entry<String,Metric> keyMetric : spec.getProgressMetrics().entrySet()) {
				spec.getJobContext().getProgressMetrics().register(task.getSpecNameBrief() + "." + keyMetric.getKey(), keyMetric.getValue());
			}
		}
	}

	/**
	 * Starts all worker threads then enters the scheduler loop.
	 */
	@Override
	public void run() {
		startWorkers();
		// The loop ends when stop() clears threadActive or when all tasks are done, or when it throws.
		try {
			while (threadActive && !allTasksComplete()) {
				boolean busy = runOnce();
				if (!busy) {
					waitForNotify();
				}
			}
			log.info("Completed all tasks.");
		} finally {
			stopWorkers();
		}
	}

	public synchronized boolean allTasksComplete() {
		// completedTasks must be non-empty so the scheduler does not exit before any work has been
		// added. If both lists are empty and nothing has completed, the loop keeps polling.
		return waitingTasks.isEmpty() && runningTasks.isEmpty() && completedTasks.size() > 0;
	}

	
	/**
	 * Clearing the flag under sleepMutex and notifying makes the run loop wake up and exit instead
	 * of sleeping out its delay. Join only waits for the worker threads, which end when run()
	 * calls stopWorkers.
	 */
	public void stop(boolean join) {
		// wake us up
		synchronized (sleepMutex) {
			threadActive = false;
			sleepMutex.notify();
		}
		
		if (join) {
			// wait for all worker threads to complete
			workerThreads.forEach(t -> {
				try {
					t.join();
				} catch (InterruptedException e) {
					// ignore
				}
			});
		}
	}
	
	/**
	 * Goes through all worker threads and checks if they are still running
	 * a task.  If they've finished, the results of their work are processed.
	 */
	void processWorkerResults() {
		// The flag is cleared before the scan, not after. A worker that finishes during the scan
		// sets it again, so waitForNotify returns at once rather than missing that result.
		synchronized (sleepMutex) {
			workerFinished = false;
		}
		for(Worker worker : workers) {
			if (!worker.isRunning()) {
				processLastTaskResult(worker);
			}
		}
	}

	/**
	 * Returns waitingTasks.size() when the spec has no idle waiting task, so the insert in
	 * queueWork becomes an append.
	 */
	private int indexOfFirstIdleTask(TaskSpec spec) {
		int index = 0;
		for(WorkerTask task : waitingTasks) {
			if (task.getSpec() == spec && ! task.hasPageInProgress()) {
				break;
			}
			index++;
		}
		return index;
	}
	
	private void queueWork(WorkerTask task) {
		// if the worker task has a page in progress but no new input, then we should prefer
		// to run "fresh" waiting tasks
		// if there are no other waiting tasks, then this will run again regardless, just
		// it should now go at the end of the list
		if (task.hasPageInProgress()) {
			// The task goes just before the first waiting task of the same spec with no page in
			// progress, or to the end if there is none. For example, with [A1 idle, B1] and A2
			// returning mid-page, the list becomes [A2, A1, B1].
			waitingTasks.add(indexOfFirstIdleTask(task.getSpec()), task);
		} else {
			waitingTasks.add(task);
		}
	}
	
	private void processLastTaskResult(Worker worker) {
		
		Worker.Result workDone = worker.clearLastTask();
		
		// Null means the worker has no result, or it was already collected.
		if (workDone == null) {
			return;
		}
		
		WorkerTask lastTask = workDone.task;
		TaskSpec taskSpec = lastTask.getSpec();
		
		// if given an error, then we set the failure on the task spec, which
		// will be rethrown
		if (workDone.state == ReturnState.ERROR_THROWN) {
			// The failure is stored on the spec. The process() waiter then finds it and fails fast
			// after taskComplete wakes it.
			taskSpec.setFailure(workDone.errorThrown);
			taskComplete(lastTask);
		}
		
		// remove the task we ran from the list of running tasks
		runningTasks.remove(lastTask);
		
		// check to see if there is more to do with this task

		log.debug("Finished running task {} with {}", lastTask, workDone.state);

		if (workDone.state == ReturnState.COMPLETE) {
			
			if (lastTask.producesResult()) {
				Object processingResult = lastTask.consumeProcessingResult();
				if (processingResult == null) {
					throw new NullPointerException("worker was supposed to produce a result " + lastTask);
				}

				// get the list of unique specs that are waiting for a result from the task we've
				// just completed
				waitingTasks.stream().map(WorkerTask::getSpec).collect(Collectors.toSet()).forEach(waitingSpec -> {
					// if we have this is a dependency, then give it the result
					if (waitingSpec.hasDependency(taskSpec)) {
						waitingSpec.addProcessingResultFromDependency(taskSpec, processingResult);
					} else if (waitingSpec.hadDependency(taskSpec)) {
						// A result arriving after the dependent spec was already released would be
						// lost, so this is treated as a fatal state.
						throw new IllegalStateException("this should not happen - a worker has completed after a dependent was satisifed");
					}
				});
			}
			
			taskComplete(lastTask);
		} else if (workDone.state != ReturnState.ERROR_THROWN) {
			// mark task as waiting
			// don't actually change task state - just create a new entry in list of waiting tasks
			queueWork(lastTask);		
		}
		
		// if all tasks are complete for this task spec, then complete it (closing the page reader / writer)
		if (taskSpec.allWorkersMatch(wt -> wt.isComplete() || wt.isCreated())) {
			
			// gather some metrics
			long tuplesRead = 0;
			long tuplesWritten = 0;
			for (WorkerTask task : taskSpec.getWorkerTasks()) {
				
				tuplesRead += task.getPageReader().map(r -> r.getTuplesRead()).orElse(0L);
				// A task with no writer counts as writing 1 tuple. Such a spec can never trigger
				// the no-data warning below.
				tuplesWritten += task.getPageWriter().map(w -> w.getTuplesWritten()).orElse(1L);
				if (task.isCreated()) {
					// Never-started tasks are completed here so they leave waitingTasks and reach
					// completedTasks. Without this, allTasksComplete would never become true.
					task.markComplete();
					taskComplete(task);
				}
			}
			
			taskSpec.changeState(TaskState.COMPLETE);
			taskSpec.close();
			// This warning is given at most once per scheduler, for the first spec that read
			// tuples but wrote none.
			if (taskProducedNoData) {
				if (tuplesRead > 0 && tuplesWritten == 0) {
					taskProducedNoData = false; // flag so we don't mention again
					problemSink.log(LocalProblems.get()
							.noDataProduced(taskSpec.getStepsSummary()).withSeverity(Problem.Severity.WARNING));
				}
			}
			log.info("Completed step(s) {}", taskSpec.getStepsSummary());
			// The output buffer is marked complete only after the spec is closed.
			taskSpec.getOutput().ifPresent(WritePageBuffer::markComplete);
			
			// now notify anybody waiting on results from this task
			waitingTasks.stream().map(WorkerTask::getSpec).collect(Collectors.toSet()).forEach(waitingSpec -> {
				// if we have this as a dependency, then mark it as satisfied
				if (waitingSpec.hasDependency(taskSpec)) {
					log.info("marking {}'s dependency on {} as satisfied", waitingSpec, taskSpec);
					// Dependents are released only once every task of this spec is done, not as
					// each one completes.
					waitingSpec.satisfyDependency(taskSpec);
				}
			});
			
			// replace the rate metrics with constant gauges and remove the progress metrics for this spec
			cleanupMetrics(lastTask);
		}
	}

	private void cleanupMetrics(WorkerTask task) {
		TaskSpec taskSpec = task.getSpec();

		MetricRegistry registry = taskSpec.getExecutionContext().getMetricRegistry();
		
		for(Entry<String,Metric> metricEntry : taskSpec.getMetrics().entrySet()) {
			Metric metric = metricEntry.getValue();
			if (metric instanceof Metered) {
				Metered meter = (Metered)metric;
				// This captures the one-minute rate at completion time. The gauge then reports
				// that fixed value under "<name>.per-sec", alongside the original meter.
				double average = meter.getOneMinuteRate();
				// replace with a constant gauge, and change the name to indicate we've finished
				String name = task.getSpecNameBrief() + "." + metricEntry.getKey();
				registry.register(name + ".per-sec", (Gauge)() -> {
					return average;
				});
			}
		}
		
		for(Entry<String,Metric> keyMetric : taskSpec.getProgressMetrics().entrySet()) {
			taskSpec.getJobContext().getProgressMetrics().remove(task.getSpecNameBrief() + "." + keyMetric.getKey());
		}		
	}

	/**
	 * Safe to call more than once per task. Only the first call moves it to completedTasks, wakes
	 * waiters and closes it. Close failures are logged so they cannot abort result processing.
	 */
	private void taskComplete(WorkerTask task) {
		task.markComplete();
		
		// let the any threads waiting know
		if (!completedTasks.contains(task)) {	
			log.debug("No more work for {}, notifying join threads", task);
			waitingTasks.remove(task);
			// completedTasks is changed under joinMutex because the process() waiter reads it
			// under the same lock.
			synchronized (joinMutex) {
				completedTasks.add(task);
				joinMutex.notifyAll();
			}
			try {
				task.close();
			} catch (RuntimeException e) {
				log.error("Exception closing task {} ", task,  e);
			}
		}
	}
	
	private void waitForNotify() {
		synchronized (sleepMutex) {
			if (workerFinished) {
				return;
			}
			// if no more tasks to run then we can just wait for an interruption
			// else the time we wait for depends on if some tasks aren't running yet
			// (so we should wait for less time)
			try {
				// Waits up to MAX_WAIT_MILLISECS when every worker is busy. Otherwise it waits
				// only 1 ms, since some work may be ready for an idle worker.
				int delay = (numWorkersRunning() == workers.size()) ? MAX_WAIT_MILLISECS : 1;
				sleepMutex.wait(delay);
			} catch (InterruptedException e) {
				throw new RuntimeException("Scheduler interrupted", e);
			}
		}
	}

	
	public void workerFinished() {
		synchronized (sleepMutex) {
			workerFinished = true;
			sleepMutex.notify();
		}
	}
	
	private Worker findFreeWorker(WorkerTask task) {
		for(Worker worker : workers) {
			if (!worker.isRunning()) {
				// check that there are no unprocessed results for this worker - as we
				// need to break circular deps
				// TODO: to reduce the circular dep possibility, we should also consider
				// that the worker has handled its results (removed) from the task where
				// it ran
				if (worker.lastResult.get() == null) {
					return worker;
				}
			}
		}
		return null;
	}
	
	private WorkerTask findNextTask() {
		// just work on finding first in future
		for(WorkerTask task : waitingTasks) {
			if (task.isReadyToRun()) {
				return task;
			}
		}
		return waitingTasks.isEmpty() ? NO_TASKS_WAITING : NO_TASKS_READY;
	}

	public synchronized List<WorkerTask> addTasks(List<TaskSpec> taskSpecs) throws ExecutionException {
		
		List<WorkerTask> newTasks = new ArrayList<>(taskSpecs.size());	
		List<Throwable> failures = new LinkedList<>();
		
		for(TaskSpec spec : taskSpecs) {
			
			// Parallelizable specs get maxThreadsPerTask worker tasks, and all other specs get
			// exactly one.
			int threadsPerTask = spec.isParallelizable() ? maxThreadsPerTask : 1;
			
			for(int i = 0;i < threadsPerTask;i++) {
				try {
					WorkerTask task = spec.newWorkerTask(this);
					newTasks.add(task);
				} catch (ProblemException e) {
					failures.add(e);
					// A failure stops task creation for this spec only. The other specs are still
					// tried so that every failure is reported together.
					break; // don't try any more
				}
			}
		}
		
		if (failures.size() > 0) {
			throw new ExecutionException(failures);
		}
		

		// Tasks are added all or nothing. If any spec failed, none of the new tasks reach
		// waitingTasks.
		waitingTasks.addAll(newTasks);
		
		return newTasks;
	}
	
	/** 
	 * Adds the newWork task specs to the scheduler and wakes it up.
	 * The returned result can be used to wait until all terminal tasks are complete.
	 */
	public ExecutionResult process(PipelineJobContext context, List<TaskSpec> newWork) {
		
		List<WorkerTask> newTasks = addTasks(newWork);
		
		List<SinkTask> terminalTasks = new ArrayList<>();
		
		for(WorkerTask task : newTasks) {
			if (task instanceof SinkTask) {
				terminalTasks.add((SinkTask)task);
			}
		}
		
		log.info("Added {} new tasks", newTasks.size());
		if (log.isDebugEnabled()) {
			int ctr = 0;
			for(WorkerTask task : newTasks) {
				log.debug("  {}: {}", ctr++, task);
			}
		}
		// kick the scheduler awake
		synchronized (sleepMutex) {
			sleepMutex.notify();
		}
		
		Map<RealizedStep, Sink> sinks = new HashMap<>();
		terminalTasks.forEach(st -> {
			// If two sink tasks share a realized step, the later one replaces the earlier in this
			// map.
			sinks.put(st.getRealizedStep(), st.sink);
		});
		
		
		return ExecutionResult.create(context, sinks, () -> {
			log.info("Thread now waiting for all terminal tasks to complete (or fail...)");
			for (SinkTask sinkTask : terminalTasks) {
				log.debug("  - {}", sinkTask.getSpec());
			}

			// wait for all tasks to complete
			while(true) {
				synchronized (joinMutex) {
					// remove any completed tasks
					terminalTasks.removeAll(completedTasks);
					
					// see if there are any failures - we must fail fast!!!
					List<Throwable> failures = newWork.stream()
						.filter(spec -> spec.getFailure() != null)
						.map(spec -> spec.getFailure())
						.collect(Collectors.toList());
					
					// Failures from any spec in newWork are checked before waiting, so a failed
					// run returns without waiting for the remaining sinks.
					if (failures.size() > 0) {
						log.info("There are {} execution failures, failing fast", failures.size());
						throw new ExecutionException(failures);
					}					
					
					if (!terminalTasks.isEmpty()) {
						try {
							log.info("Some tasks are yet to complete, waiting for scheduler to notify that jobs have finished");
							// This waits with no timeout. It relies on taskComplete calling
							// notifyAll for every completed or failed task.
							joinMutex.wait();
							log.info("Thread awoken, checking to see if all terminal tasks are complete");
						} catch (InterruptedException e) {
							throw new ExecutionException(Collections.singletonList(e));
						}
					} else {
						log.info("All terminal tasks are complete, returning");
						break;
					}
				}
			}			
		});
	}

	public List<WorkerTask> getWaitingTasks() {
		return waitingTasks;
	}

	public List<WorkerTask> getRunningTasks() {
		return runningTasks;
	}

	public List<WorkerTask> getCompletedTasks() {
		return completedTasks;
	}

	public int getNumThreads() {
		return numThreads;
	}
	
	public interface LocalProblems extends ProblemFactory {
		static LocalProblems get() {
			return Problems.get(LocalProblems.class);
		}
		
		Problem noDataProduced(String stepsSummary);
	}

}
