package nz.org.telbero.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * New lists made from others, which are left as they are.
 */
public class ListUtils {

    private ListUtils() {
    }

    /**
     * An unmodifiable list of the elements of the first list, then those of the second.
     */
    public static <T> List<T> concat(List<? extends T> first, List<? extends T> second) {
        List<T> list = new ArrayList<>(first.size() + second.size());
        list.addAll(first);
        list.addAll(second);
        return Collections.unmodifiableList(list);
    }

    /**
     * An unmodifiable list of the elements of the list, then the given one.
     */
    public static <T> List<T> append(List<? extends T> list, T element) {
        return concat(list, Collections.singletonList(element));
    }
}
