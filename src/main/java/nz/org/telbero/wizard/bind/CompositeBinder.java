/*
 * Builds a Composite-annotated object from a map. A fresh instance comes from its no-argument
 * constructor, and each public field marked CompositeField is filled from the map entry of the
 * same name, bound to the field's type. Problems from every field are collected before the result
 * is decided.
 */
package nz.org.telbero.wizard.bind;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.bind.BaseBinder;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.wizard.Composite;
import nz.org.telbero.wizard.CompositeField;

/**
 * Binds a map of field names to values into a new {@link Composite} object, each value bound to its field's type.
 */
public class CompositeBinder extends BaseBinder {

    @Override
    public boolean canBind(Class<?> from, Class<?> to) {
        return Map.class.isAssignableFrom(from) && to.isAnnotationPresent(Composite.class);
    }

    @Override
    public <T> ResultOrProblems<T> bindValue(BindingContext context, Object sourceValue, Class<T> targetType) {
        Map<?, ?> values = (Map<?, ?>) sourceValue;
        List<Problem> problems = new ArrayList<>();
        try {
            // A type without a usable no-argument constructor ends in the TelberoException below.
            T composite = targetType.getDeclaredConstructor().newInstance();
            for (Field field : targetType.getFields()) {
                if (field.isAnnotationPresent(CompositeField.class)) {
                    Object value = values.get(field.getName());
                    // A missing key and a null value both count as unanswered. The loop goes on,
                    // so every missing field is reported, not just the first.
                    if (value == null) {
                        problems.add(GeneralProblems.get().required(field.getName()));
                    } else {
                        ResultOrProblems<?> bound = context.bind(value, field.getType()).addProblemsTo(problems);
                        field.set(composite, bound.getWithProblemsIgnored());
                    }
                }
            }
            // Any error drops the object; warnings travel with it.
            return Problem.hasErrors(problems) ? ResultOrProblems.failed(problems) : ResultOrProblems.of(composite, problems);
        } catch (ReflectiveOperationException e) {
            throw new TelberoException("Could not make a " + targetType.getName(), e);
        }
    }
}
