/*
 * Builds, while a pipeline is being realized, one comparator from the sort expressions; at run
 * time it reads the whole input into a list, sorts that list and hands it back as a new iterator.
 * Each expression adds a comparison that is only consulted when the ones before it tie. Descending
 * reverses the whole chain at once, nulls included.
 */
package nz.org.telbero.engine.sort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.pipeline.Collector;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;

/**
 * Sorts tuples by the values of expressions, the first expression first; tuples that are equal by them keep their
 * order.  Nulls come last when ascending and first when descending.
 */
public class SortCollector implements Collector {

    @Getter private final Struct targetType;
    private final Comparator<Tuple> comparator;

    private SortCollector(Struct targetType, Comparator<Tuple> comparator) {
        this.targetType = targetType;
        this.comparator = comparator;
    }

    /**
     * A collector of tuples of the given type, or the problems with the expressions, whose values must be
     * comparable.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ResultOrProblems<SortCollector> realize(Struct type, List<Expression> by, SortDirection direction,
            ExpressionRealizer realizer) {
        // Starts by calling every pair equal, so with no expressions the stable sort leaves the
        // input in its own order.
        Comparator<Tuple> comparator = (a, b) -> 0;
        List<Problem> problems = new ArrayList<>();
        for (Expression expression : by) {
            ResultOrProblems<RealizedExpression> realized = realizer.realize(type, expression);
            // A failed expression is skipped rather than ending the loop, so the problems of all
            // the expressions are reported together.
            if (!realized.isPresent()) {
                problems.addAll(realized.getProblems());
                continue;
            }
            RealizedExpression key = realized.get();
            // Nullable is stripped so that a nullable comparable type passes; its nulls are
            // handled by nullsLast below.
            if (!Comparable.class.isAssignableFrom(Nullable.strip(key.getResultType()).internalType())) {
                problems.add(TypeProblems.get().mismatch(expression.toSource(), "comparable", key.getResultType()));
                continue;
            }
            Comparator<Object> values = Comparator.nullsLast((x, y) -> ((Comparable) x).compareTo(y));
            // With by [region, loss], ("a", 9) and ("a", 5) tie on region, so loss puts ("a", 5)
            // first, and both come before ("b", 1).
            comparator = comparator.thenComparing(tuple -> key.evaluate(tuple), values);
        }
        if (!problems.isEmpty()) {
            return ResultOrProblems.failed(problems);
        }
        // Reversing the chain also reverses nullsLast, which is how descending puts nulls first.
        return ResultOrProblems.of(new SortCollector(type, direction == SortDirection.DESC ? comparator.reversed()
                : comparator));
    }

    @Override
    public TupleIterator collect(TupleIterator input) {
        List<Tuple> tuples = new ArrayList<>();
        // The input is closed once it is drained, even if reading it throws.
        try (input) {
            input.forEachRemaining(tuples::add);
        }
        // Sorting can only start after the last tuple is read, so the whole input is held in
        // memory.
        tuples.sort(comparator);
        return TupleIterator.wrapped(tuples.iterator());
    }
}
