/*
 * Carries the value and target type of a failed coercion, and builds its message from them and a
 * reason.
 */
package nz.org.telbero.engine.types;

import lombok.Getter;

/**
 * A value could not be coerced to a type.
 */
public class CoercionException extends RuntimeException {

    @Getter private final Object value;
    @Getter private final Type type;

    public CoercionException(Object value, Type type, String reason) {
        this(value, type, reason, null);
    }

    public CoercionException(Object value, Type type, String reason, Throwable cause) {
        // Text values are quoted, so the String 12 prints as '12' while the Integer 12 prints as
        // 12.
        super(String.format("Cannot coerce %s to %s: %s", value instanceof String ? "'" + value + "'" : value, type,
                reason), cause);
        this.value = value;
        this.type = type;
    }
}
