package nz.org.telbero.engine.types;

/**
 * The base of the simple types: all instances of one class are equal, and their type expression is their name.
 */
abstract class ScalarType implements Type {

    private final String name;
    private final Class<?> internalType;

    ScalarType(String name, Class<?> internalType) {
        this.name = name;
        this.internalType = internalType;
    }

    @Override
    public Class<?> internalType() {
        return internalType;
    }

    @Override
    public Object coerce(Object value) throws CoercionException {
        if (value == null) {
            throw new CoercionException(null, this, "a value is required");
        }
        if (internalType.isInstance(value)) {
            return value;
        }
        try {
            return coerceOther(value);
        } catch (RuntimeException e) {
            if (e instanceof CoercionException) {
                throw e;
            }
            throw new CoercionException(value, this, e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }

    /**
     * Coerces a value that is neither null nor of the internal type.  Runtime exceptions become
     * {@link CoercionException}s.
     */
    protected abstract Object coerceOther(Object value);

    protected CoercionException unsupported(Object value) {
        return new CoercionException(value, this, "a " + value.getClass().getSimpleName() + " is not supported");
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
