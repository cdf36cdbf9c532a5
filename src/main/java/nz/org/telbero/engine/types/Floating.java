package nz.org.telbero.engine.types;

/**
 * Floating point numbers, held as {@link Double}.  Other numbers and text are coerced.
 */
public class Floating extends ScalarType implements Rangeable {

    public Floating() {
        super("floating", Double.class);
    }

    @Override
    protected Object coerceOther(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            return Double.parseDouble(((String) value).trim());
        }
        throw unsupported(value);
    }
}
