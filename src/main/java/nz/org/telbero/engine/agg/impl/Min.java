package nz.org.telbero.engine.agg.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.BinaryOperator;

import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.rl.ast.Expression;

/**
 * I implement the "min" aggregate function. I deal with integers, floats and decimals and
 * return the minimum of the supplied values.
 */
public class Min extends SimpleMathsAggregateFunction {

    public Min() {
        super(ID);
    }

    public Min(String newAlias, List<Expression> newArguments) {
        super(newAlias, newArguments);
    }

    /** The identifier for the magic "min" function */
    public static final String ID = "min";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public AggregateFunction clone(String newAlias,
                                        List<Expression> newArguments) {
        return new Min(newAlias, newArguments);
    }

    @Override
    protected BinaryOperator<Long> longOperator() {
        return (lhs, rhs) -> Math.min(lhs.longValue(), rhs.longValue());
    }

    @Override
    protected BinaryOperator<Double> doubleOperator() {
        // Math.min returns NaN if either argument is NaN, so a single NaN value makes the result
        // NaN.
        return (lhs, rhs) -> Math.min(lhs.doubleValue(), rhs.doubleValue());
    }

    @Override
    protected BinaryOperator<BigDecimal> decimalOperator() {
        // BigDecimal.compareTo ignores scale, so on a tie such as 2.0 against 2.00 the rhs is
        // kept.
        return (lhs, rhs) -> lhs.compareTo(rhs) == -1 ? lhs: rhs;
    }

}
