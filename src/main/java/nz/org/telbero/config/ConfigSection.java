package nz.org.telbero.config;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import nz.org.telbero.problem.ResultOrProblems;

/**
 * One section of a {@link Config}: its keys, each with one or more values, in file order.
 */
public interface ConfigSection {

    String getName();

    /**
     * The file the section came from.
     */
    URI getLocation();

    Map<String, List<String>> toMultiMap();

    /**
     * The single value of the key: empty when the key is absent, failed when it is given more than once.
     */
    default Optional<ResultOrProblems<String>> getOne(String key) {
        List<String> values = toMultiMap().get(key);
        if (values == null || values.isEmpty()) {
            return Optional.empty();
        }
        if (values.size() > 1) {
            return Optional.of(ResultOrProblems.failed(ConfigProblems.get().moreThanOneValue(key, getName(), values)));
        }
        return Optional.of(ResultOrProblems.of(values.get(0)));
    }
}
