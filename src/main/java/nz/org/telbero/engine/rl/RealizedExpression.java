package nz.org.telbero.engine.rl;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.rl.ast.Expression;

/**
 * An expression realized against an input type: the type of its result, and its evaluation against inputs.
 */
public interface RealizedExpression {

    Expression getExpression();

    Type getInputType();

    Type getResultType();

    /**
     * The result for the input: a tuple of the input type when that is a struct, otherwise ignored (null will do).
     */
    Object evaluate(Object input);

    /**
     * The result for a tuple of the input type's struct with the given values, in member order.
     */
    default Object evaluateValues(Object... memberValues) {
        return evaluate(Tuple.ofValues(getInputType().asStruct(), memberValues));
    }

    /**
     * The result of an expression that uses no input, such as one from
     * {@link ExpressionRealizer#realizeConstant(Expression)}.
     */
    default Object evaluateConstant() {
        return evaluate(Tuple.EMPTY_TUPLE);
    }
}
