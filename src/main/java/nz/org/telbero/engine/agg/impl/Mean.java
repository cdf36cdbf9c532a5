/*
 * Computes an average by reusing the shared numeric accumulation with addition as the combining
 * operator, then dividing the running total by the count of accumulated values. Decimal totals are
 * divided as BigDecimal at a fixed scale; all other totals are divided as double. When nothing was
 * accumulated the result is null, which is why both result types are declared nullable.
 */
package nz.org.telbero.engine.agg.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.rl.ast.Expression;

/**
 * I implement the "mean" aggregate function. I return the mean average for the elements.  I return
 * a decimal for decimal arguments and a float for all other arguments.
 * <br>
 * The result is nullable in all cases.
 */
public class Mean extends SimpleMathsAggregateFunction {

    public Mean() {
        super(ID);
    }

    public Mean(String newAlias, List<Expression> newArguments) {
        super(newAlias, newArguments);
    }
    
    /** The identifier for the magic "mean" function */
    public static final String ID = "mean";

    /**
     * Digits kept after the decimal point in a decimal mean; for example, a total of 10 over 3
     * values gives 3.33333333.
     */
    private static final int DEFAULT_SCALE = 8;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public AggregateFunction clone(String newAlias,
                                        List<Expression> newArguments) {
        return new Mean(newAlias, newArguments);
    }

    /**
     * These operators sum values instead of averaging them; the single division happens in
     * processorFor.
     */
    @Override
    protected BinaryOperator<Long> longOperator() {
        return (lhs, rhs) -> lhs.longValue() + rhs.longValue();
    }

    @Override
    protected BinaryOperator<Double> doubleOperator() {
        return (lhs, rhs) -> lhs.doubleValue() + rhs.doubleValue();
    }

    @Override
    protected BinaryOperator<BigDecimal> decimalOperator() {
        return (lhs, rhs) -> lhs.add(rhs);
    }
    
    /**
     * Picks the final step by the Java class of the accumulated value: BigDecimal totals are
     * divided at DEFAULT_SCALE with half-even rounding, and anything else is converted to double.
     */
    @Override
    protected Function<NumberAccum<?>, Number> processorFor(Class<?> javaType) {
        if (javaType == BigDecimal.class) {
            return (accum) -> {
                BigDecimal value = (BigDecimal)accum.value;
                // A zero count means nothing was accumulated; returning null also avoids dividing
                // by zero.
                if (accum.counter == 0) {
                    return null;
                }
                else {
                    return value.divide(new BigDecimal(accum.counter), DEFAULT_SCALE, BigDecimal.ROUND_HALF_EVEN);
                }
            };
        }
        else {
            return (accum) -> {
                if (accum.counter == 0) {
                    return null;
                }
                else {
                    // For example, a long total of 7 over 2 values gives 3.5, because the total is
                    // converted to double before dividing.
                    return accum.value.doubleValue() / (double)accum.counter;
                }
            };
        }
    }
    
    @Override
    protected ResultOrProblems<Type> getResultTypeFor(Type internalType, Object v) {

        // Everything we return here is nullable
        if (internalType.getUnwrappedType().equals(Types.DECIMAL)) {
            return ResultOrProblems.of(Nullable.of(Types.DECIMAL));
        }
        else {
            return ResultOrProblems.of(Nullable.of(Types.FLOATING));
        }
    }

}
