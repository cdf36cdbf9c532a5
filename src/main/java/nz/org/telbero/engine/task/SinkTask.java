package nz.org.telbero.engine.task;

import lombok.Getter;

import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.engine.pipeline.Sink;
import nz.org.telbero.engine.relation.TupleIterator;

/**
 * Writes the output of a step to a sink, a page of tuples per run, and finishes the sink at the end.
 */
public class SinkTask extends WorkerTask {

    /**
     * The most tuples written in one run.
     */
    public static final int PAGE_SIZE = 1000;

    public final Sink sink;
    @Getter private final RealizedStep realizedStep;
    private final TupleIterator input;

    public SinkTask(TaskSpec spec, RealizedStep realizedStep, TupleIterator input, Sink sink) {
        super(spec);
        this.realizedStep = realizedStep;
        this.input = input;
        this.sink = sink;
    }

    @Override
    public ReturnState run() {
        int written = 0;
        while (written < PAGE_SIZE && input.hasNext()) {
            sink.accept(input.next());
            written++;
        }
        getSpec().getTuplesOut().mark(written);
        if (input.hasNext()) {
            return ReturnState.INPUT_REMAINING;
        }
        sink.finish();
        return ReturnState.COMPLETE;
    }

    @Override
    public boolean producesResult() {
        return false;
    }

    @Override
    public void close() {
        input.close();
    }
}
