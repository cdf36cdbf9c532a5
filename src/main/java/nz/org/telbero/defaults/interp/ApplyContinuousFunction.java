/*
 * Realizes a call that evaluates a continuous curve at a point. It checks the given types, then
 * builds a function whose arguments are the curve followed by one floating coordinate for each
 * dimension of the curve's type. That curve type fixes both how many arguments are needed and the
 * return type. At run time the coordinates are packed into an array and handed, with the curve, to
 * the type's applyTo.
 */
package nz.org.telbero.defaults.interp;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.List;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.rl.RealizableFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code apply_continuous(curve, x)}, or {@code apply_continuous(curve, x, y)} for a curve of two dimensions: the
 * curve's value at the point.
 */
public class ApplyContinuousFunction implements RealizableFunction {

    /**
     * Names given to the coordinate arguments in mismatch problems, by their position after the
     * curve, read below at index i - 1.
     */
    private static final List<String> COORDINATES = List.of("x", "y");

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        // With no arguments the curve's type cannot be looked up, so the count reported is the
        // general range of 2 to 3.
        if (givenTypes.isEmpty()) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(Range.closed(2, 3), 0));
        }
        // findAllowNull lets a nullable curve type through as well.
        ContinuousFunctionType curve = givenTypes.get(0).findAllowNull(ContinuousFunctionType.class).orElse(null);
        if (curve == null) {
            return ResultOrProblems.failed(
                    TypeProblems.get().mismatch("curve", "a continuous curve", givenTypes.get(0)));
        }
        int dimensions = curve.getDimensions();
        // For example, a two-dimensional curve needs exactly three arguments: curve, 1.5 and 2
        // give a size of 3, which is 2 + 1.
        if (givenTypes.size() != dimensions + 1) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(dimensions + 1, givenTypes.size()));
        }
        List<Type> argumentTypes = new ArrayList<>(List.of(curve));
        for (int i = 1; i <= dimensions; i++) {
            // Any numeric type, nullable or not, is accepted. The declared argument type is
            // FLOATING for each coordinate, which the cast to Double below relies on.
            if (!Nullable.strip(givenTypes.get(i)).isNumeric()) {
                return ResultOrProblems.failed(ArgsProblems.get().typeMismatch(COORDINATES.get(i - 1),
                        Types.FLOATING, givenTypes.get(i)));
            }
            argumentTypes.add(Types.FLOATING);
        }
        return ResultOrProblems.of(TelberoFunction.create(this, argumentTypes, curve.getReturnType(), args -> {
            double[] point = new double[dimensions];
            // args holds the curve at index 0, so coordinate i is read from index i + 1.
            for (int i = 0; i < dimensions; i++) {
                point[i] = (Double) args.get(i + 1);
            }
            return curve.applyTo(args.get(0), point);
        }));
    }

    @Override
    public String toString() {
        return "apply_continuous";
    }
}
