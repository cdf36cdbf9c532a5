/*
 * Converts a value to text with its toString, or converts one number class to another. Double,
 * Float and BigDecimal accept any number, Long and Integer accept only a whole one, and any other
 * numeric target fails with a no-binding problem.
 */
package nz.org.telbero.engine.bind;

import java.math.BigDecimal;

import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Binds a value whose Java class says what it is (a number, a boolean) to another numeric type, and any value to
 * text.
 */
public class SelfDescribingScalarDataBinder extends BaseBinder {

    @Override
    public boolean canBind(Class<?> sourceType, Class<?> targetType) {
        // Any source can become text, but a numeric target needs a numeric source.
        return targetType == String.class
                || Number.class.isAssignableFrom(sourceType) && Number.class.isAssignableFrom(targetType);
    }

    @Override
    public <T> ResultOrProblems<T> bindValue(BindingContext context, Object sourceValue, Class<T> targetType) {
        if (targetType == String.class) {
            return ResultOrProblems.of(targetType.cast(sourceValue.toString()));
        }
        Number number = (Number) sourceValue;
        Object bound;
        if (targetType == Double.class) {
            bound = number.doubleValue();
        } else if (targetType == Float.class) {
            bound = number.floatValue();
        } else if (targetType == BigDecimal.class) {
            // Built from the number's text, so a Double 0.1 becomes 0.1 and not the binary
            // expansion that new BigDecimal(double) would give.
            bound = new BigDecimal(number.toString());
        } else if (number.doubleValue() != Math.rint(number.doubleValue())) {
            return ResultOrProblems.failed(Problem.error("%s is not a whole number", number));
        } else if (targetType == Long.class) {
            bound = number.longValue();
        } else if (targetType == Integer.class) {
            bound = number.intValue();
        } else {
            return ResultOrProblems.failed(ParamProblems.get().noBindingAvailable(sourceValue.getClass(), targetType));
        }
        return ResultOrProblems.of(targetType.cast(bound));
    }
}
