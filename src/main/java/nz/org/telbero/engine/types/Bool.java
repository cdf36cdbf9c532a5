package nz.org.telbero.engine.types;

/**
 * True or false, held as {@link Boolean}.  The texts "true" and "false" are coerced, in any case.
 */
public class Bool extends ScalarType {

    public Bool() {
        super("boolean", Boolean.class);
    }

    @Override
    protected Object coerceOther(Object value) {
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (text.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
            throw new CoercionException(value, this, "neither true nor false");
        }
        throw unsupported(value);
    }
}
