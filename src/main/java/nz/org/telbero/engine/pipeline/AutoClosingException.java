package nz.org.telbero.engine.pipeline;

import java.util.List;

import lombok.Getter;

/**
 * Thrown when closing the steps of a pipeline failed: it holds every exception that the steps threw, the first as
 * its cause and the others suppressed.
 */
public class AutoClosingException extends RuntimeException {

    @Getter private final transient RealizedPipeline pipeline;
    @Getter private final List<Exception> failures;

    public AutoClosingException(RealizedPipeline pipeline, List<Exception> failures) {
        super("Closing the steps of the pipeline failed: " + failures, failures.isEmpty() ? null : failures.get(0));
        this.pipeline = pipeline;
        this.failures = failures;
        failures.stream().skip(1).forEach(this::addSuppressed);
    }
}
