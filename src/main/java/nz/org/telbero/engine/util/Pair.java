/*
 * An immutable pair made with of, with a collector that turns pairs into a map.
 */
package nz.org.telbero.engine.util;

import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import lombok.Value;

/**
 * Two values.
 */
@Value(staticConstructor = "of")
public class Pair<L, R> {

    L left;
    R right;

    public static <K, V> Collector<Pair<K, V>, ?, Map<K, V>> toMap() {
        // Collectors.toMap throws IllegalStateException when two pairs share a left value.
        return Collectors.toMap(Pair::getLeft, Pair::getRight);
    }
}
