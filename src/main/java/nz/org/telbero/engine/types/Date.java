package nz.org.telbero.engine.types;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

/**
 * A point in time, held as {@link java.util.Date}.  ISO-8601 text (a date, a date and time, with or without an
 * offset; UTC when none is given) and {@code java.time} values are coerced.
 */
public class Date extends ScalarType {

    public Date() {
        super("date", java.util.Date.class);
    }

    @Override
    protected Object coerceOther(Object value) {
        if (value instanceof Instant) {
            return java.util.Date.from((Instant) value);
        }
        if (value instanceof OffsetDateTime) {
            return java.util.Date.from(((OffsetDateTime) value).toInstant());
        }
        if (value instanceof ZonedDateTime) {
            return java.util.Date.from(((ZonedDateTime) value).toInstant());
        }
        if (value instanceof LocalDateTime) {
            return java.util.Date.from(((LocalDateTime) value).toInstant(ZoneOffset.UTC));
        }
        if (value instanceof LocalDate) {
            return java.util.Date.from(((LocalDate) value).atStartOfDay().toInstant(ZoneOffset.UTC));
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                return coerceOther(OffsetDateTime.parse(text));
            } catch (DateTimeParseException e) {
                // not with an offset
            }
            try {
                return coerceOther(LocalDateTime.parse(text));
            } catch (DateTimeParseException e) {
                // not a date and time
            }
            return coerceOther(LocalDate.parse(text));
        }
        throw unsupported(value);
    }
}
