package nz.org.telbero.engine;

/**
 * An unchecked wrapper for an I/O failure.
 */
public class TelberoIOException extends TelberoException {

    public TelberoIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
