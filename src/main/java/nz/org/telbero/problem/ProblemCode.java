package nz.org.telbero.problem;

/**
 * Identifies a kind of problem, so that its text can come from a message bundle.  Enums implement it directly.
 */
public interface ProblemCode {

    String name();

}
