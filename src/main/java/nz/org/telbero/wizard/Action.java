package nz.org.telbero.wizard;

/**
 * What a menu choice does.
 */
@FunctionalInterface
public interface Action {

    void run();
}
