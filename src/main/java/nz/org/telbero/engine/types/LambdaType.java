package nz.org.telbero.engine.types;

import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The type of a function argument that takes a lambda expression, with the names of the lambda's arguments, such
 * as {@code new LambdaType("row")}.  The lambda is passed as it is, not evaluated.
 */
@EqualsAndHashCode
public class LambdaType implements Type {

    @Getter private final List<String> argNames;

    public LambdaType(String... argNames) {
        this(List.of(argNames));
    }

    protected LambdaType(List<String> argNames) {
        this.argNames = List.copyOf(argNames);
    }

    @Override
    public Class<?> internalType() {
        return Object.class;
    }

    @Override
    public Object coerce(Object value) throws CoercionException {
        if (value == null) {
            throw new CoercionException(null, this, "a value is required");
        }
        return value;
    }

    @Override
    public String toString() {
        return argNames.stream().map(TypeExpressions::key).collect(Collectors.joining(", ", "lambda(", ")"));
    }
}
