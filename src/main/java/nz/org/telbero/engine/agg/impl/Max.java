package nz.org.telbero.engine.agg.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.BinaryOperator;

import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.rl.ast.Expression;

/**
 * I implement the max() aggregate function.  This allows users to call max(argument)
 * on integer, floating or decimal arguments and retrieve the maximum of the supplied values.
 */
public class Max extends SimpleMathsAggregateFunction {

    public Max() {
        super(ID);
    }

    public Max(String newAlias, List<Expression> newArguments) {
        super(newAlias, newArguments);
    }

    /** The identifier for the magic "max" function */
    public static final String ID = "max";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public AggregateFunction clone(String newAlias, List<Expression> newArguments) {
        return new Max(newAlias, newArguments);
    }

    @Override
    protected BinaryOperator<Long> longOperator() {
        return (lhs, rhs) -> Math.max(lhs.longValue(), rhs.longValue());
    }

    @Override
    protected BinaryOperator<Double> doubleOperator() {
        // Math.max returns NaN if either argument is NaN, so a single NaN value makes the result
        // NaN.
        return (lhs, rhs) -> Math.max(lhs.doubleValue(), rhs.doubleValue());
    }

    @Override
    protected BinaryOperator<BigDecimal> decimalOperator() {
        // BigDecimal.compareTo ignores scale, so on a tie such as 2.0 against 2.00 the lhs is
        // kept.
        return (lhs, rhs) -> lhs.compareTo(rhs) == -1 ? rhs: lhs;
    }
}
