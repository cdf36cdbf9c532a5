package nz.org.telbero.engine.types;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Whole numbers, held as {@link Long}.  Other numbers and text are coerced when they hold a whole number that fits.
 */
public class Integer extends ScalarType implements Rangeable {

    public Integer() {
        super("integer", Long.class);
    }

    @Override
    protected Object coerceOther(Object value) {
        if (value instanceof java.lang.Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigInteger) {
            return ((BigInteger) value).longValueExact();
        }
        if (value instanceof Number || value instanceof String) {
            String text = value.toString().trim();
            BigDecimal decimal = new BigDecimal(text);
            if (decimal.stripTrailingZeros().scale() > 0) {
                throw new CoercionException(value, this, "not a whole number");
            }
            return decimal.longValueExact();
        }
        throw unsupported(value);
    }
}
