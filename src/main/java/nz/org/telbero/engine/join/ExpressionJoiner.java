package nz.org.telbero.engine.join;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import lombok.Getter;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Bool;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;

/**
 * Joins each tuple of the left side with the tuples of the right side for which the {@code on} expression is true.
 * A joined tuple has the two tuples as its members {@code lhs} and {@code rhs}, and {@code on} sees them by those
 * names.  A null {@code on} is not a match.  In a left outer join, a left tuple that matches nothing is given once,
 * with a null {@code rhs}.
 */
public class ExpressionJoiner implements LopsidedJoiner {

    public static final String LHS = "lhs";
    public static final String RHS = "rhs";

    @Getter private final Struct joinedType;
    @Getter private final JoinType joinType;
    private final Struct scopeType;
    private final RealizedExpression on;

    private ExpressionJoiner(Struct scopeType, Struct joinedType, JoinType joinType, RealizedExpression on) {
        this.scopeType = scopeType;
        this.joinedType = joinedType;
        this.joinType = joinType;
        this.on = on;
    }

    /**
     * A joiner of the given sides, or the problems with the {@code on} expression, which must be a boolean.
     */
    public static ResultOrProblems<ExpressionJoiner> realize(Struct lhsType, Struct rhsType, Expression on,
            JoinType joinType, ExpressionRealizer realizer) {
        Struct scopeType = Struct.of(LHS, lhsType, RHS, rhsType);
        Struct joinedType = joinType == JoinType.LEFT_OUTER ? Struct.of(LHS, lhsType, RHS, Nullable.of(rhsType))
                : scopeType;
        return realizer.realize(scopeType, on).flatMap(realized -> {
            if (realized.getResultType().findAllowNull(Bool.class).isEmpty()) {
                return ResultOrProblems.failed(TypeProblems.get().mismatch("on", Types.BOOLEAN, realized.getResultType()));
            }
            return ResultOrProblems.of(new ExpressionJoiner(scopeType, joinedType, joinType, realized));
        });
    }

    @Override
    public TupleIterator join(TupleIterator lhs, TupleIterator rhs) {
        return new TupleIterator() {
            private List<Tuple> rhsTuples;
            private Tuple left;
            private Iterator<Tuple> candidates;
            private boolean matched;
            private Tuple next;

            @Override
            public boolean hasNext() {
                if (rhsTuples == null) {
                    rhsTuples = new ArrayList<>();
                    try (rhs) {
                        rhs.forEachRemaining(rhsTuples::add);
                    }
                }
                while (next == null) {
                    if (candidates == null) {
                        if (!lhs.hasNext()) {
                            return false;
                        }
                        left = lhs.next();
                        candidates = rhsTuples.iterator();
                        matched = false;
                    }
                    if (candidates.hasNext()) {
                        Tuple right = candidates.next();
                        if (Boolean.TRUE.equals(on.evaluate(Tuple.ofValues(scopeType, left, right)))) {
                            matched = true;
                            next = Tuple.ofValues(joinedType, left, right);
                        }
                    } else {
                        candidates = null;
                        if (!matched && joinType == JoinType.LEFT_OUTER) {
                            next = Tuple.ofValues(joinedType, left, null);
                        }
                    }
                }
                return true;
            }

            @Override
            public Tuple next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Tuple result = next;
                next = null;
                return result;
            }

            @Override
            public void close() {
                lhs.close();
                rhs.close();
            }
        };
    }
}
