package nz.org.telbero.engine.bind;

import lombok.Getter;
import lombok.Setter;

import nz.org.telbero.engine.TelberoException;

/**
 * No binder turns the given kind of value into the wanted type.  The parameter being bound is attached when known.
 */
public class NoBindingAvailableException extends TelberoException {

    @Getter @Setter private Parameter parameter;

    public NoBindingAvailableException(Class<?> sourceType, Class<?> targetType) {
        super(String.format("No way to turn a %s into a %s", sourceType.getSimpleName(), targetType.getSimpleName()));
    }
}
