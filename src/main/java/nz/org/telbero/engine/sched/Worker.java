package nz.org.telbero.engine.sched;

import java.util.concurrent.atomic.AtomicReference;

import lombok.AllArgsConstructor;

import nz.org.telbero.engine.task.ReturnState;
import nz.org.telbero.engine.task.WorkerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the tasks a {@link Scheduler} hands it on its own thread, one at a time, and leaves the result of each for
 * the scheduler to collect.
 */
public class Worker implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(Worker.class);

	/**
	 * How a run of a task ended; errorThrown is set when the state is {@link ReturnState#ERROR_THROWN}.
	 */
	@AllArgsConstructor
	public static class Result {
		final WorkerTask task;
		final ReturnState state;
		final Throwable errorThrown;
	}

	private final int id;
	private final Scheduler scheduler;
	private final Object mutex = new Object();
	private WorkerTask task;
	private volatile boolean running;
	private boolean stopped;

	/**
	 * The result of the last task, until the scheduler collects it.
	 */
	final AtomicReference<Result> lastResult = new AtomicReference<>();

	public Worker(int id, Scheduler scheduler) {
		this.id = id;
		this.scheduler = scheduler;
	}

	/**
	 * Starts the task on this worker's thread; the worker must not be running another.
	 */
	public void runTask(WorkerTask toRun) {
		synchronized (mutex) {
			if (running) {
				throw new IllegalStateException(this + " is already running " + task);
			}
			task = toRun;
			running = true;
			mutex.notifyAll();
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * The result of the last task, which is then gone; null if there is none.
	 */
	public Result clearLastTask() {
		return lastResult.getAndSet(null);
	}

	/**
	 * Ends the thread once it is done with any task it is running.
	 */
	public void stop() {
		synchronized (mutex) {
			stopped = true;
			mutex.notifyAll();
		}
	}

	@Override
	public void run() {
		while (true) {
			WorkerTask toRun;
			synchronized (mutex) {
				while (task == null && !stopped) {
					try {
						mutex.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
				if (stopped) {
					return;
				}
				toRun = task;
			}
			Result result;
			try {
				result = new Result(toRun, toRun.run(), null);
			} catch (Throwable e) {
				log.debug("Task {} failed", toRun, e);
				result = new Result(toRun, ReturnState.ERROR_THROWN, e);
			}
			lastResult.set(result);
			synchronized (mutex) {
				task = null;
				running = false;
			}
			scheduler.workerFinished();
		}
	}

	@Override
	public String toString() {
		return "worker-" + id;
	}
}
