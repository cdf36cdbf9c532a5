package nz.org.telbero.dsl;

import lombok.Value;

/**
 * Where something was written: a line and a column, both counted from 1.
 */
@Value
public class SourceLocation {

    /**
     * For tokens that were made in code rather than read from source.
     */
    public static final SourceLocation UNKNOWN = new SourceLocation(0, 0);

    int line;
    int column;

    @Override
    public String toString() {
        return this == UNKNOWN || line == 0 ? "unknown location" : String.format("line %d, column %d", line, column);
    }
}
