/*
 * Owns a metric registry and a sink for notices. The sink starts as one that discards them, until
 * another is set.
 */
package nz.org.telbero.engine;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import lombok.Getter;
import lombok.Setter;

import nz.org.telbero.problem.ProblemSink;

/**
 * The engine's metrics, and where notices about them go.
 */
public class DefaultDiagnostics {

    @Getter private final MetricRegistry metricRegistry = new MetricRegistry();

    @Getter @Setter private ProblemSink notificationSink = ProblemSink.DEVNULL;

    /**
     * Returns the registry's counter of that name, creating it on first use.
     */
    public Counter counter(String name) {
        return metricRegistry.counter(name);
    }
}
