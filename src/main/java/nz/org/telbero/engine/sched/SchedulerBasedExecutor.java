package nz.org.telbero.engine.sched;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.join.LopsidedJoiner;
import nz.org.telbero.engine.output.PipelineJobContext;
import nz.org.telbero.engine.output.SinkParameters;
import nz.org.telbero.engine.pipeline.Collector;
import nz.org.telbero.engine.pipeline.ExecutionException;
import nz.org.telbero.engine.pipeline.ExecutionResult;
import nz.org.telbero.engine.pipeline.PipelineExecutor;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.engine.pipeline.Sink;
import nz.org.telbero.engine.pipeline.SinkConstructor;
import nz.org.telbero.engine.pipeline.Union;
import nz.org.telbero.engine.projection.FlatProjector;
import nz.org.telbero.engine.projection.Projector;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.restriction.Restrictor;
import nz.org.telbero.engine.task.SinkTask;
import nz.org.telbero.engine.task.TaskSpec;
import nz.org.telbero.engine.task.WorkerTask;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Runs pipelines on a {@link Scheduler} with {@link #getNumThreads()} workers.  Each output of a pipeline is a task:
 * a save step's output goes to the sink it makes, and that of any other end step that gives tuples to a sink of its
 * name in the job's output container.  A task pulls the tuples through the steps before it, a page per run, so
 * that the workers take turns with the outputs.
 */
public class SchedulerBasedExecutor implements PipelineExecutor {

	@Getter @Setter private int numThreads = 1;

	/**
	 * Uses nothing of the engine, which is still being made when it calls this.
	 */
	public SchedulerBasedExecutor(Engine engine) {
	}

	@Override
	public CompletableFuture<ExecutionResult> execute(PipelineJobContext jobContext) {
		RealizedPipeline pipeline = jobContext.getRealizedPipeline();
		if (pipeline.hasFailures()) {
			return CompletableFuture.failedFuture(new ExecutionException(
					pipeline.getFailures().stream().map(ProblemException::new).collect(Collectors.toList())));
		}
		List<TaskSpec> specs = new ArrayList<>();
		Set<RealizedStep> ends = pipeline.getEndSteps();
		for (RealizedStep step : pipeline.getRealizedSteps()) {
			if (ends.contains(step) && (isSink(step) || step.getProduces().size() > 0)) {
				specs.add(newTaskSpec(jobContext, step));
			}
		}
		if (specs.isEmpty()) {
			return CompletableFuture.completedFuture(ExecutionResult.create(jobContext, Map.of(), () -> { }));
		}
		int threads = Math.max(1, numThreads);
		Scheduler scheduler = new Scheduler(threads, threads, pipeline.getContext().getProblemSink());
		ExecutionResult result;
		try {
			result = scheduler.process(jobContext, specs);
		} catch (ExecutionException e) {
			specs.forEach(spec -> spec.getWorkerTasks().forEach(WorkerTask::close));
			return CompletableFuture.failedFuture(e);
		}
		CompletableFuture<ExecutionResult> future = new CompletableFuture<>();
		// the result's waiter runs once the scheduler is done, so a scheduler that fails can not leave it waiting
		Thread thread = new Thread(() -> {
			try {
				scheduler.run();
				result.waitForCompletion();
				future.complete(result);
			} catch (Throwable e) {
				scheduler.stop(false);
				future.completeExceptionally(e);
			}
		}, "execution-scheduler");
		thread.setDaemon(true);
		thread.start();
		return future;
	}

	private boolean isSink(RealizedStep step) {
		return step.getResult().get() instanceof SinkConstructor;
	}

	private TaskSpec newTaskSpec(PipelineJobContext jobContext, RealizedStep step) {
		List<RealizedStep> upstream = upstream(step);
		List<RealizedStep> steps = jobContext.getRealizedPipeline().getRealizedSteps().stream()
				.filter(upstream::contains).collect(Collectors.toList());
		return new TaskSpec(step.getName(), jobContext, steps, (spec, scheduler) -> {
			ResultOrProblems<Sink> sink = isSink(step)
					? ((SinkConstructor) step.getResult().get()).newSink(jobContext)
					: jobContext.getOutputContainer().createSinkForStep(
							new SinkParameters(step.getName(), step.getProduces(), Optional.empty()));
			return new SinkTask(spec, step, iterator(isSink(step) ? step.getDependencies().get(0) : step),
					sink.getOrThrow());
		});
	}

	private List<RealizedStep> upstream(RealizedStep step) {
		List<RealizedStep> found = new ArrayList<>();
		LinkedList<RealizedStep> toVisit = new LinkedList<>(List.of(step));
		while (!toVisit.isEmpty()) {
			RealizedStep visiting = toVisit.removeFirst();
			if (!found.contains(visiting)) {
				found.add(visiting);
				toVisit.addAll(visiting.getDependencies());
			}
		}
		return found;
	}

	/**
	 * The tuples that come out of the step, pulled through the steps before it.
	 */
	private TupleIterator iterator(RealizedStep step) {
		Realized realized = step.getResult().get();
		List<RealizedStep> inputs = step.getDependencies();
		if (realized instanceof Relation) {
			return ((Relation) realized).iterator();
		} else if (realized instanceof Projector) {
			return TupleIterator.wrappedAndMapped(iterator(inputs.get(0)), ((Projector) realized)::apply);
		} else if (realized instanceof Restrictor) {
			return filtered(iterator(inputs.get(0)), ((Restrictor) realized)::test);
		} else if (realized instanceof FlatProjector) {
			return flatMapped(iterator(inputs.get(0)), (FlatProjector) realized);
		} else if (realized instanceof LopsidedJoiner) {
			return ((LopsidedJoiner) realized).join(iterator(inputs.get(0)), iterator(inputs.get(1)));
		} else if (realized instanceof Collector) {
			return ((Collector) realized).collect(iterator(inputs.get(0)));
		} else if (realized instanceof Union) {
			return concatenated(inputs.stream().map(this::iterator).collect(Collectors.toCollection(LinkedList::new)));
		}
		throw new IllegalStateException(String.format("Step %s realized a %s, which gives no tuples", step.getName(),
				Realized.getRealizedInterface(realized.getClass()).getSimpleName()));
	}

	/**
	 * An iterator that looks for its next tuple when asked whether there is one; it closes its source.
	 */
	private abstract static class LookAhead implements TupleIterator {
		protected final TupleIterator source;
		private Tuple next;

		LookAhead(TupleIterator source) {
			this.source = source;
		}

		/**
		 * The next tuple, or null when there are no more.
		 */
		protected abstract Tuple advance();

		@Override
		public boolean hasNext() {
			if (next == null) {
				next = advance();
			}
			return next != null;
		}

		@Override
		public Tuple next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			Tuple result = next;
			next = null;
			return result;
		}

		@Override
		public void close() {
			source.close();
		}
	}

	private static TupleIterator filtered(TupleIterator source, Predicate<Tuple> test) {
		return new LookAhead(source) {
			@Override
			protected Tuple advance() {
				while (source.hasNext()) {
					Tuple tuple = source.next();
					if (test.test(tuple)) {
						return tuple;
					}
				}
				return null;
			}
		};
	}

	/**
	 * The tuples of each iterator in turn, each closed when it is used up, and those left when this is closed.
	 */
	private static TupleIterator concatenated(LinkedList<TupleIterator> sources) {
		return new LookAhead(sources.getFirst()) {
			@Override
			protected Tuple advance() {
				while (!sources.getFirst().hasNext()) {
					if (sources.size() == 1) {
						return null;
					}
					sources.removeFirst().close();
				}
				return sources.getFirst().next();
			}

			@Override
			public void close() {
				sources.forEach(TupleIterator::close);
			}
		};
	}

	private static TupleIterator flatMapped(TupleIterator source, FlatProjector projector) {
		return new LookAhead(source) {
			private TupleIterator current = TupleIterator.EMPTY;

			@Override
			protected Tuple advance() {
				while (!current.hasNext()) {
					current.close();
					if (!source.hasNext()) {
						return null;
					}
					current = projector.apply(source.next());
				}
				return current.next();
			}

			@Override
			public void close() {
				current.close();
				super.close();
			}
		};
	}
}
