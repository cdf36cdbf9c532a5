package nz.org.telbero.engine.bind;

import lombok.Getter;

/**
 * Bound parameters, and the object of the parameters class that they were bound into.
 */
public class BoundJavaParameters<T> extends BoundParameters {

    @Getter private final T boundToObject;

    public BoundJavaParameters(BoundParameters bound, T boundToObject) {
        super(bound.getBoundTo(), bound.getContext(), bound.getValueMap(), bound.getExtraneous(),
                bound.getValidationProblems());
        this.boundToObject = boundToObject;
    }
}
