package nz.org.telbero.engine.pipeline;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import nz.org.telbero.engine.types.Struct;

/**
 * What a step realizes to: one of the kinds that extend this interface (a relation, a projector, a restrictor, a
 * joiner, a collector or a sink constructor), which the executor knows how to run.
 */
public interface Realized {

    /**
     * The type of the tuples that come out of this.
     */
    Struct getProducedType();

    /**
     * Releases what this holds.  Nothing by default.
     */
    default void close() {
    }

    /**
     * The kind that the given class realizes: the first interface found on it (or on its superclasses, or among the
     * interfaces those extend) that extends {@link Realized} itself; {@link Realized} when there is none.
     */
    @SuppressWarnings("unchecked")
    static Class<? extends Realized> getRealizedInterface(Class<?> implementation) {
        for (Class<?> type = implementation; type != null; type = type.getSuperclass()) {
            Deque<Class<?>> interfaces = new ArrayDeque<>(Arrays.asList(type.getInterfaces()));
            while (!interfaces.isEmpty()) {
                Class<?> candidate = interfaces.removeFirst();
                if (Arrays.asList(candidate.getInterfaces()).contains(Realized.class)) {
                    return (Class<? extends Realized>) candidate;
                }
                interfaces.addAll(Arrays.asList(candidate.getInterfaces()));
            }
        }
        return Realized.class;
    }
}
