package nz.org.telbero.engine.restriction;

import lombok.Getter;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Bool;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;

/**
 * Lets through the tuples for which a boolean expression is true; false and null keep them out.
 */
public class ExpressionRestrictor implements Restrictor {

    @Getter private final Struct sourceType;
    private final RealizedExpression condition;

    private ExpressionRestrictor(Struct sourceType, RealizedExpression condition) {
        this.sourceType = sourceType;
        this.condition = condition;
    }

    /**
     * A restrictor of tuples of the given type, or the problems with the expression, which must be a boolean.
     */
    public static ResultOrProblems<ExpressionRestrictor> realize(Struct sourceType, Expression condition,
            ExpressionRealizer realizer) {
        return realizer.realize(sourceType, condition).flatMap(realized -> {
            if (realized.getResultType().findAllowNull(Bool.class).isEmpty()) {
                return ResultOrProblems.failed(
                        TypeProblems.get().mismatch(condition.toSource(), Types.BOOLEAN, realized.getResultType()));
            }
            return ResultOrProblems.of(new ExpressionRestrictor(sourceType, realized));
        });
    }

    @Override
    public boolean test(Tuple tuple) {
        return Boolean.TRUE.equals(condition.evaluate(tuple));
    }
}
