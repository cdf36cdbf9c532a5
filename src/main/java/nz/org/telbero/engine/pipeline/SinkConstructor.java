package nz.org.telbero.engine.pipeline;

import nz.org.telbero.engine.output.PipelineJobContext;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Realized by steps that end a pipeline by storing their input, such as {@code save}.  Nothing comes out of them.
 */
public interface SinkConstructor extends Realized {

    /**
     * The sink that the job's output of the step goes to.
     */
    ResultOrProblems<Sink> newSink(PipelineJobContext jobContext);

    @Override
    default Struct getProducedType() {
        return Struct.EMPTY_STRUCT;
    }
}
