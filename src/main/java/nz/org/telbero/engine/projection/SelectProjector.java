package nz.org.telbero.engine.projection;

import lombok.Getter;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;

/**
 * Makes each tuple into the struct that an expression gives for it, such as {@code {name, value * 2 as double}}.
 */
public class SelectProjector implements Projector {

    @Getter private final Struct sourceType;
    @Getter private final Struct projectedType;
    private final RealizedExpression select;

    private SelectProjector(Struct sourceType, Struct projectedType, RealizedExpression select) {
        this.sourceType = sourceType;
        this.projectedType = projectedType;
        this.select = select;
    }

    /**
     * A projector of tuples of the given type, or the problems with the expression, which must give a struct.
     */
    public static ResultOrProblems<SelectProjector> realize(Struct sourceType, Expression select,
            ExpressionRealizer realizer) {
        return realizer.realize(sourceType, select).flatMap(realized -> realized.getResultType().find(Struct.class)
                .map(struct -> ResultOrProblems.of(new SelectProjector(sourceType, struct, realized)))
                .orElseGet(() -> ResultOrProblems.failed(
                        TypeProblems.get().mismatch(select.toSource(), "a struct", realized.getResultType()))));
    }

    @Override
    public Tuple apply(Tuple tuple) {
        return (Tuple) select.evaluate(tuple);
    }
}
