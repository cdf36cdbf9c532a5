package nz.org.telbero.ini;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads INI text: {@code [section]} headers, {@code key = value} lines (a key may repeat), comment lines starting with
 * {@code #} or {@code ;}, and indented lines that continue the previous value on a new line.  Sections keep their
 * file order, and repeated sections stay separate.
 */
public class IniParser2 {

    public IniFile parse(String text) {
        List<Section> sections = new ArrayList<>();
        Section current = null;
        String lastKey = null;
        int lineNumber = 0;
        for (String line : text.split("\r?\n", -1)) {
            lineNumber++;
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                continue;
            }
            if (Character.isWhitespace(line.charAt(0)) && lastKey != null) {
                current.appendToLast(lastKey, trimmed);
            } else if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                current = new Section(trimmed.substring(1, trimmed.length() - 1).trim());
                sections.add(current);
                lastKey = null;
            } else {
                int equals = trimmed.indexOf('=');
                if (current == null || equals < 1) {
                    throw new IllegalArgumentException(String.format("Line %d is neither a section nor a key = value: %s",
                            lineNumber, trimmed));
                }
                lastKey = trimmed.substring(0, equals).trim();
                current.add(lastKey, trimmed.substring(equals + 1).trim());
            }
        }
        return new IniFile(sections);
    }
}
