package nz.org.telbero.engine.typexp;

/**
 * A type expression could not be built into a type.
 */
public class TypeBuildingException extends Exception {

    public TypeBuildingException(String message) {
        super(message);
    }

    public TypeBuildingException(String message, Throwable cause) {
        super(message, cause);
    }
}
