package nz.org.telbero.engine;

import com.codahale.metrics.Gauge;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

/**
 * Gauges of how much of the heap is free, as a fraction of its maximum.
 */
public class MemoryMonitoring {

    public Gauge<Double> getCurrentHeapFreeLevel() {
        return () -> {
            Runtime runtime = Runtime.getRuntime();
            long used = runtime.totalMemory() - runtime.freeMemory();
            return 1.0 - (double) used / runtime.maxMemory();
        };
    }

    /**
     * What was free after the last full collection, from the heap pools' collection usage.
     */
    public Gauge<Double> getPostFullGCHeapFreeLevel() {
        return () -> {
            long used = 0;
            long max = 0;
            for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                MemoryUsage usage = pool.getCollectionUsage();
                if (pool.getType() == MemoryType.HEAP && usage != null && usage.getMax() > 0) {
                    used += usage.getUsed();
                    max += usage.getMax();
                }
            }
            return max == 0 ? 1.0 : 1.0 - (double) used / max;
        };
    }
}
