/*
 * Runs small pipelines end to end through the engine's pipeline executor and checks what reaches
 * the sinks. Each test writes pipeline text, realizes it with the shared PipelineFixture, runs it
 * and reads the tuples that each finished sink stored under its output name. Failing runs go
 * through the failure helper, which unwraps the executor's future exception into the engine's
 * ExecutionException. The fixture is closed after every test, so neither engine nor context
 * outlives it.
 */
package nz.org.telbero.engine.sched;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.instanceOf;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.After;
import org.junit.Test;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.pipeline.ExecutionException;
import nz.org.telbero.engine.pipeline.ExecutionResult;
import nz.org.telbero.engine.steps.PipelineFixture;
import nz.org.telbero.engine.task.SinkTask;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;

public class SchedulerBasedExecutorTest {

	private static final Struct ASSET = Struct.of("id", Types.INTEGER, "value", Types.INTEGER);

	private final PipelineFixture fixture = new PipelineFixture()
			.relation("assets", ASSET, Tuple.ofValues(ASSET, 1L, 10L), Tuple.ofValues(ASSET, 2L, 20L));

	@After
	public void close() {
		fixture.close();
	}

	/**
	 * The failure of running the pipeline.
	 */
	private ExecutionException failure(String pipeline) throws Exception {
		// fixture.run waits on a Future, so a failed run surfaces as
		// java.util.concurrent.ExecutionException, whose cause must be the engine's own
		// ExecutionException.
		try {
			fixture.run(fixture.realize(pipeline));
		} catch (java.util.concurrent.ExecutionException e) {
			assertThat(e.getCause(), instanceOf(ExecutionException.class));
			return (ExecutionException) e.getCause();
		}
		// Reached only when the run returned normally, which every caller here treats as a test
		// failure.
		throw new AssertionError("the pipeline ran");
	}

	@Test
	public void inputSelectSaveWritesTheSelectedTuplesToTheSink() throws Exception {
		ExecutionResult result =
				fixture.run(fixture.realize("input(assets()) -> select({id, value * 2 as double}) -> save('out')"));

		Struct doubled = Struct.of("id", Types.INTEGER, "double", Types.INTEGER);
		// select doubles value, so the rows 1,10 and 2,20 become 1,20 and 2,40 under a struct
		// whose second member is named double.
		assertThat(fixture.outputs.get("out"),
				contains(Tuple.ofValues(doubled, 1L, 20L), Tuple.ofValues(doubled, 2L, 40L)));
		// The sole sink is keyed by its step, named save because the step has no alias.
		assertThat(result.getSinks().keySet().stream().map(s -> s.getName()).collect(Collectors.toList()),
				contains("save"));
	}

	@Test
	public void eachOutputIsWrittenWholeByWorkersTakingTurns() throws Exception {
		// One more tuple than twice PAGE_SIZE, so the copy exceeds two PAGE_SIZE batches and ends
		// with a partial one while two threads share the work.
		Tuple[] many = LongStream.range(0, SinkTask.PAGE_SIZE * 2 + 1).mapToObj(i -> Tuple.ofValues(ASSET, i, i))
				.toArray(Tuple[]::new);
		fixture.relation("many", ASSET, many);
		fixture.engine.getPipelineExecutor().setNumThreads(2);

		// an end step that saves nothing is written under its own name; a save step's own output is no other output
		fixture.run(fixture.realize("input(many()) as all -> save('copy')\nall -> filter(id < 3) as few\n"
				+ "input(many()) -> select({id}) -> save('ids')"));
		assertThat(fixture.outputs.keySet(), containsInAnyOrder("copy", "few", "ids"));
		// Equal to the input list, so the tuple order survives the two workers.
		assertThat(fixture.outputs.get("copy"), equalTo(List.of(many)));
		// Only ids 0, 1 and 2 pass id < 3.
		assertThat(fixture.outputs.get("few").size(), equalTo(3));
		assertThat(fixture.outputs.get("ids").size(), equalTo(many.length));
	}

	@Test
	public void aPipelineThatFailedIsNotRun() throws Exception {
		ExecutionException failed = failure("input(assets()) -> select(nosuch) -> save('out')");
		assertThat(failed.getProblem().getChildren().size(), equalTo(1));
		assertThat(failed.getProblem().getChildren().get(0).toString(), containsString("nosuch"));
		// outputs is cleared when run starts and filled only when a sink finishes, so empty means
		// no sink finished.
		assertThat(fixture.outputs.isEmpty(), equalTo(true));
	}

	@Test
	public void aStepThatThrowsWhileRunningFailsTheRun() throws Exception {
		// 10 times the largest long overflows, and the step's exception becomes the run's first
		// cause.
		ExecutionException failed = failure("input(assets()) -> select({value * 9223372036854775807 as big})");
		assertThat(failed.getCauses().get(0), instanceOf(ArithmeticException.class));
		assertThat(fixture.outputs.isEmpty(), equalTo(true));
	}
}
