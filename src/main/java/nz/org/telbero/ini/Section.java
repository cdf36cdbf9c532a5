package nz.org.telbero.ini;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A section of an INI file: its keys in file order, each with every value it was given.
 */
@EqualsAndHashCode
public class Section {

    @Getter private final String name;
    private final Map<String, List<String>> values = new LinkedHashMap<>();

    public Section(String name) {
        this.name = name;
    }

    void add(String key, String value) {
        values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    void appendToLast(String key, String line) {
        List<String> keyValues = values.get(key);
        int last = keyValues.size() - 1;
        keyValues.set(last, keyValues.get(last).isEmpty() ? line : keyValues.get(last) + "\n" + line);
    }

    /**
     * Every value of the key, or null when the section lacks it.
     */
    public List<String> getAll(String key) {
        return values.get(key);
    }

    public Map<String, List<String>> toMultiMap() {
        return values;
    }
}
