package nz.org.telbero.engine.rl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Value;

import nz.org.telbero.engine.types.LambdaType;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.types.eqrule.Coercer;
import nz.org.telbero.engine.typeset.TypeSet;

/**
 * How a value of a given type is passed where a value of an expected type is taken: the coercer that converts it,
 * and whether a null value makes the result null, which is so when the given type is nullable and the expected one
 * is not.  A lambda is passed where a lambda of as many arguments is taken.
 */
@Value
public class TypeMatch {

    Coercer coercer;
    boolean nullPropagating;

    public static Optional<TypeMatch> find(TypeSet typeSet, Type given, Type expected) {
        Optional<LambdaType> lambda = expected.find(LambdaType.class);
        if (given instanceof LambdaType && lambda.isPresent()) {
            return ((LambdaType) given).getArgNames().size() == lambda.get().getArgNames().size()
                    ? Optional.of(new TypeMatch(value -> value, false)) : Optional.empty();
        }
        Optional<Coercer> coercer = typeSet.findEquivalenceCoercer(given, expected);
        if (coercer.isPresent()) {
            return Optional.of(new TypeMatch(coercer.get(), false));
        }
        if (given.isNullable() && !expected.isNullable()) {
            return typeSet.findEquivalenceCoercer(Nullable.strip(given), expected).map(c -> new TypeMatch(c, true));
        }
        return Optional.empty();
    }

    /**
     * The first of the types, their nullable forms, anything and nullable anything, that values of each of the types
     * can be coerced to: the type of values that may be any of theirs.
     */
    public static Type commonType(TypeSet typeSet, List<Type> types) {
        List<Type> candidates = new ArrayList<>(types);
        types.forEach(type -> candidates.add(Nullable.of(type)));
        candidates.add(Types.ANYTHING);
        candidates.add(Nullable.ANYTHING);
        return candidates.stream()
                .filter(candidate -> types.stream().allMatch(t -> typeSet.findEquivalenceCoercer(t, candidate).isPresent()))
                .findFirst().get();
    }
}
