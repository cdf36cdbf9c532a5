package nz.org.telbero.engine.join;

/**
 * Which tuples a join gives: only those of the left side that match (inner), or every one of them, with no right
 * side where none matches (left outer).
 */
public enum JoinType {
    INNER,
    LEFT_OUTER
}
