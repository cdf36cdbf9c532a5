package nz.org.telbero.engine.sort;

/**
 * The order of a sort: ascending, with nulls last, or descending, with nulls first.
 */
public enum SortDirection {
    ASC,
    DESC
}
