package nz.org.telbero.wizard;

/**
 * Thrown by the undo action: the wizard goes back to before the last answer.
 */
public class UndoException extends RuntimeException {
}
