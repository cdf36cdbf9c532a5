/*
 * Binds a String source value to a PickQuestionSet by passing its text to the PickQuestionSet
 * constructor.
 */
package nz.org.telbero.wizard.bind;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.bind.BaseBinder;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.wizard.survey2.PickQuestionSet;

/**
 * Converts a String to our {@link PickQuestionSet} type.
 */
public class PickQuestionSetBinder extends BaseBinder {

    @Override
    public boolean canBind(Class<?> from, Class<?> to) {
        // Exact class equality, so subclasses or supertypes on either side are not accepted.
        return from.equals(String.class) && to.equals(PickQuestionSet.class);
    }

    @Override
    public <T> ResultOrProblems<T> bindValue(BindingContext context, Object sourceValue, Class<T> targetType) {

        // sourceValue must be non-null, and targetType.cast throws ClassCastException unless
        // targetType can hold a PickQuestionSet.
        return ResultOrProblems.of(targetType.cast(new PickQuestionSet(sourceValue.toString())));
    }
    
}
