/*
 * Backing data that lists the fixed options a question may take, such as enum constants or
 * pickable question sets, with the type they belong to.
 */
package nz.org.telbero.wizard.survey2;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;

@Data
public class Choices implements BackingData {
    private final Class<?> parameterType;
    private final List<?> choices;
    
    public <T> List<T> getAll(Class<T> asType) {
        // Passes when asType is the parameter type or a supertype, so enum options read as Object
        // work.
        if (asType.isAssignableFrom(parameterType)) {
            return Lists.transform(choices,(el) -> asType.cast(el));
        }
        throw new ClassCastException("Can not return a list of " + parameterType + " as " + asType);
    }
}
