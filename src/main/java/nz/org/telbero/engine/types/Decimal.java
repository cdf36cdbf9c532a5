package nz.org.telbero.engine.types;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Exact decimal numbers, held as {@link BigDecimal}.  Other numbers and text are coerced.
 */
public class Decimal extends ScalarType implements Rangeable {

    public static final BigDecimal TWO = BigDecimal.valueOf(2);

    public Decimal() {
        super("decimal", BigDecimal.class);
    }

    @Override
    protected Object coerceOther(Object value) {
        if (value instanceof Long || value instanceof java.lang.Integer || value instanceof Short
                || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Number) {
            // valueOf gives the decimal that the double prints as, so 0.1 stays 0.1
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof String) {
            return new BigDecimal(((String) value).trim());
        }
        throw unsupported(value);
    }
}
