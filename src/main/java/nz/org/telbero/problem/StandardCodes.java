package nz.org.telbero.problem;

/**
 * Codes for problems that many parts of the engine raise.
 */
public enum StandardCodes implements ProblemCode {
    GEOMETRY_REQUIRED
}
