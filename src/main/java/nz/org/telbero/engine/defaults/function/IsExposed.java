/*
 * Realizes is_exposed. After checking that two arguments are given, it returns a boolean function
 * that asks the hazard coverage for its values over the element's geometry and answers true when
 * any of them is anything but a numeric zero.
 */
package nz.org.telbero.engine.defaults.function;

import java.util.List;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.rl.RealizableFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.CoverageType;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

import org.locationtech.jts.geom.Geometry;

/**
 * {@code is_exposed(element, hazard)}: whether the element, a geometry, meets a value of the hazard, a coverage, that
 * is neither null nor zero.
 */
public class IsExposed implements RealizableFunction {

    /**
     * Only the count of given arguments is checked; these declared types are used for the function
     * whatever types were given.
     */
    private static final List<Type> ARGUMENT_TYPES = List.of(Types.GEOMETRY, new CoverageType(Nullable.ANYTHING));

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        if (givenTypes.size() != ARGUMENT_TYPES.size()) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(ARGUMENT_TYPES.size(), givenTypes.size()));
        }
        // Any value that is not a Number counts as exposure, and a geometry that meets no part of
        // the coverage gives false, e.g. values 0 and 0.0 give false, while 0 and 2 give true.
        return ResultOrProblems.of(TelberoFunction.create(this, ARGUMENT_TYPES, Types.BOOLEAN,
                args -> ((TypedCoverage) args.get(1)).evaluateIntersection((Geometry) args.get(0)).stream()
                        .map(part -> part.getRight())
                        .anyMatch(value -> !(value instanceof Number && ((Number) value).doubleValue() == 0))));
    }

    @Override
    public String toString() {
        return "is_exposed";
    }
}
