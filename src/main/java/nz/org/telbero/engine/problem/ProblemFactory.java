package nz.org.telbero.engine.problem;

/**
 * Marks an interface whose methods make problems; {@link nz.org.telbero.problem.Problems#get(Class)} implements it.
 */
public interface ProblemFactory {
}
