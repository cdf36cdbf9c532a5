/*
 * Realizes trapz. realize checks that both arguments are, after stripping Nullable, lists of
 * numbers. It then returns a function that sums the trapezoids between consecutive points.
 */
package nz.org.telbero.defaults.curves;

import java.util.ArrayList;
import java.util.List;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code trapz(y, x)}: the integral of y over x by the trapezoidal rule, from a list of y values and a list, as long,
 * of the x value of each, e.g. {@code trapz([0, 1, 2], [0, 1, 2])} is 2.0.
 */
public class TrapezoidIntegrationFunction extends BaseRealizableFunction {

    public TrapezoidIntegrationFunction() {
        // The declared arguments are y first and then x, both lists of floating.
        super(ArgumentList.fromArray(new FunctionArgument("y", RSList.create(Types.FLOATING)),
                new FunctionArgument("x", RSList.create(Types.FLOATING))), Types.FLOATING);
    }

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        if (givenTypes.size() != 2) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(2, givenTypes.size()));
        }
        // The stripped list types become the argument types of the realized function.
        List<Type> lists = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Type list = Nullable.strip(givenTypes.get(i));
            if (!(list instanceof RSList) || !((RSList) list).getMemberType().isNumeric()) {
                // Reports the declared argument at that position against the type that was given.
                return ResultOrProblems.failed(ArgsProblems.mismatch(arguments.get(i), givenTypes.get(i)));
            }
            lists.add(list);
        }
        return ResultOrProblems.of(TelberoFunction.create(this, lists, Types.FLOATING, args -> {
            List<?> y = (List<?>) args.get(0);
            List<?> x = (List<?>) args.get(1);
            // List lengths are unknown until evaluation, so a length mismatch is caught here and
            // not at realization.
            if (x.size() != y.size()) {
                throw new TelberoException(TypeProblems.get().mismatch("The length of x", y.size(), x.size()));
            }
            double integral = 0;
            // Starting at 1 means lists of zero or one element give 0. For y = [0, 1, 2] and x =
            // [0, 1, 2], the sum is (1 - 0) * (0 + 1) / 2 + (2 - 1) * (1 + 2) / 2 = 0.5 + 1.5 =
            // 2.0. Each step where x falls adds a negative area.
            for (int i = 1; i < x.size(); i++) {
                integral += (value(x, i) - value(x, i - 1)) * (value(y, i) + value(y, i - 1)) / 2;
            }
            return integral;
        }));
    }

    private static double value(List<?> values, int index) {
        return ((Number) values.get(index)).doubleValue();
    }
}
