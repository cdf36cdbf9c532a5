package nz.org.telbero.engine.defaults.function;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.List;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code losses_by_period(losses, times, period)}: the losses of events summed by the period of time that each event
 * falls in, from a list of losses and a list, as long, of the time of each event, such as the year within an event
 * set: a list whose element i is the total loss of the events at times from i * period up to (i + 1) * period, as
 * many as the last event needs, e.g. {@code losses_by_period([10, 5, 20], [0.2, 0.7, 2.5], 1)} is
 * {@code [15.0, 0.0, 20.0]}.  Events with a null loss or time, or before time 0, are
 * left out.
 */
public class LossesByPeriod extends BaseRealizableFunction {

    public LossesByPeriod() {
        super(ArgumentList.fromArray(new FunctionArgument("losses", RSList.create(Nullable.of(Types.FLOATING))),
                new FunctionArgument("times", RSList.create(Nullable.of(Types.FLOATING))),
                new FunctionArgument("period", Types.FLOATING)), RSList.create(Types.FLOATING));
    }

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        if (givenTypes.size() != 3) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(3, givenTypes.size()));
        }
        for (int i = 0; i < 3; i++) {
            Type given = Nullable.strip(givenTypes.get(i));
            boolean numbers = i == 2 ? given.isNumeric()
                    : given.find(RSList.class).map(list -> Nullable.strip(list.getMemberType()).isNumeric()).orElse(false);
            if (!numbers) {
                return ResultOrProblems.failed(ArgsProblems.mismatch(arguments.get(i), givenTypes.get(i)));
            }
        }
        return ResultOrProblems.of(TelberoFunction.create(this, givenTypes, getReturnType(), args -> {
            List<?> losses = (List<?>) args.get(0);
            List<?> times = (List<?>) args.get(1);
            double period = ((Number) args.get(2)).doubleValue();
            if (losses.size() != times.size()) {
                throw new TelberoException(TypeProblems.get().mismatch("The length of times", losses.size(), times.size()));
            }
            if (!(period > 0)) {
                throw new TelberoException(GeneralProblems.get().valueOutOfRange("period", period, Range.greaterThan(0)));
            }
            List<Double> totals = new ArrayList<>();
            for (int i = 0; i < losses.size(); i++) {
                if (losses.get(i) == null || times.get(i) == null || ((Number) times.get(i)).doubleValue() < 0) {
                    continue;
                }
                int index = (int) Math.floor(((Number) times.get(i)).doubleValue() / period);
                while (totals.size() <= index) {
                    totals.add(0.0);
                }
                totals.set(index, totals.get(index) + ((Number) losses.get(i)).doubleValue());
            }
            return totals;
        }));
    }
}
