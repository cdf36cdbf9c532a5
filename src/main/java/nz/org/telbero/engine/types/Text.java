package nz.org.telbero.engine.types;

/**
 * Text, held as {@link String}.  Any other value is coerced to its string form (geometry to WKT).
 */
public class Text extends ScalarType {

    public Text() {
        super("text", String.class);
    }

    @Override
    protected Object coerceOther(Object value) {
        return value.toString();
    }
}
