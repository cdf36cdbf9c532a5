package nz.org.telbero.engine.agg.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Function;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.types.Decimal;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.rl.ast.Expression;

/**
 * I implement the median() aggregate function.  This allows users to call median(argument)
 * and retrieve the median value (middle value) of the aggregated dataset. For an even number
 * of values, the average of the two middle values is returned.
 * <p>
 * Integer arguments yield a floating result. The result is nullable in all cases.
 */
public class Median extends NumberSetAggregateFunction<Object> {

    public Median() {
        super(ID);
    }

    public Median(String alias, List<Expression> arguments) {
        super(alias, arguments);
    }

    /** The identifier for the magic "median" function */
    public static final String ID = "median";
    
    @Override
    protected Function<List<Number>, Object> getProcessor(RealizeArgs<Object> args) {
        // Sorts the supplied list in place, so the list is modified. An empty list gives null.
        return (numberList) -> {
            if (numberList.isEmpty()) {
                return null;
            } 
            // Numbers should be comparable, cast and sort
            numberList.sort((lhs, rhs) -> (((Comparable<Number>)lhs).compareTo(rhs)));
            // For size 5 the middle is index 2. For size 4 the indices are 2 and 1, and their
            // average is returned.
            Number middle = numberList.get(numberList.size() / 2);
            if (numberList.size() % 2 == 0) {
                // even length list, get the remaining mid element
                Number otherMiddle = numberList.get(numberList.size() / 2 - 1);
                return average(middle, otherMiddle, Nullable.strip(args.expressedInputType));
            } else {
                // odd number of elements
                if (Nullable.strip(args.expressedInputType) == Types.INTEGER) {
                    // Coerced so that odd-count integer results match the floating result type
                    // that getResultTypeFor declares.
                    return Types.FLOATING.coerce(middle);
                } else {
                    return middle;
                }
            }
        };
    }
    
    private Number average(Number n1, Number n2, Type numberType) {
        // Cast to double-like to do average
        if (numberType == Types.INTEGER) {
            // The longs are summed before converting, so 3 and 4 give (7 * 1.0) / 2.0 = 3.5. The
            // sum wraps if it overflows a long.
            return (((Long)n1 + (Long)n2) * 1.0) / 2.0;
        }
        else if (numberType == Types.FLOATING) {
            return ((Double)n1 + (Double)n2) / 2.0;
        }
        // decimals
        BigDecimal b1 = (BigDecimal) Types.DECIMAL.coerce(n1);
        BigDecimal b2 = (BigDecimal) Types.DECIMAL.coerce(n2);
        return b1.add(b2).divide(Decimal.TWO);
    }

    @Override
    protected ResultOrProblems<Object> validateArguments(Struct inputType, List<Expression> argsToValidate,
                                                         ExpressionRealizer expressionRealizer) {
        return ResultOrProblems.of(new Object());
    }
    
    @Override
    protected ResultOrProblems<? extends Type> getResultTypeFor(Type expressedType, Object validatedArgs) {
        // An integer median can be a half, for example 1.5 for the values 1 and 2, so the result
        // type is floating.
        if (Nullable.strip(expressedType) == Types.INTEGER) {
            expressedType = Types.FLOATING;
        }
        return ResultOrProblems.of(Nullable.of(expressedType));
    }

    @Override
    public AggregateFunction clone(String newAlias, List<Expression> newArguments) {
        return new Median(newAlias, newArguments);
    }

    @Override
    public String getId() {
        return Median.ID;
    }

}
