package nz.org.telbero.engine.filter;

/**
 * The engine's factory for filters.  Nothing asks it for one yet.
 */
public class FilterFactory {
}
