package nz.org.telbero.engine.types;

/**
 * Any value but null, as it is.
 */
public class Anything extends ScalarType {

    public Anything() {
        super("anything", Object.class);
    }

    @Override
    protected Object coerceOther(Object value) {
        // every value is an Object, so this is never reached
        return value;
    }
}
