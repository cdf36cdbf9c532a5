package nz.org.telbero.engine.sort;

import java.util.List;

import lombok.Value;

import nz.org.telbero.rl.ast.Expression;

/**
 * What tuples are sorted by, as the {@code sort} step takes it: the values of the expressions, in the direction.
 */
@Value
public class SortBy {

    /**
     * No sorting.
     */
    public static final SortBy NONE = new SortBy(List.of(), SortDirection.ASC);

    List<Expression> expressions;
    SortDirection direction;
}
