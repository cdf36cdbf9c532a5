package nz.org.telbero.defaults.function;

import java.util.List;
import java.util.Objects;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.TypeMatch;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code switch(on, cases, default)}: the {@code return} of the first case whose {@code in} matches the value
 * {@code on}, or the default when none does, e.g. {@code switch(use, [{in: ['house', 'flat'], return: 'home'},
 * {in: ['shop'], return: 'work'}], 'other')}.  A case's {@code in} is a value of the type of {@code on}, which matches
 * when equal, or a list of them, which matches when it holds the value (the same in every case).  The result is of the common type of the
 * returns and the default.
 */
public class SwitchFunction extends BaseRealizableFunction {

    public SwitchFunction() {
        super(ArgumentList.fromArray(new FunctionArgument("on", Nullable.ANYTHING),
                new FunctionArgument("cases", RSList.create(Struct.of("in", Types.ANYTHING, "return", Nullable.ANYTHING))),
                new FunctionArgument("default", Nullable.ANYTHING)), Nullable.ANYTHING);
    }

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        if (givenTypes.size() != 3) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(3, givenTypes.size()));
        }
        return ProblemException.catching(() -> {
            Struct cases = givenTypes.get(1).find(RSList.class).flatMap(list -> list.getMemberType().find(Struct.class))
                    .filter(c -> c.getMember("in").isPresent() && c.getMember("return").isPresent())
                    .orElseThrow(() -> new ProblemException(ArgsProblems.mismatch(arguments.get(1), givenTypes.get(1))));
            Struct.StructMember in = cases.getMember("in").get();
            Struct.StructMember result = cases.getMember("return").get();
            Type on = Nullable.strip(givenTypes.get(0));
            boolean inList = in.getType().find(RSList.class).isPresent();
            Type inType = inList ? in.getType().find(RSList.class).get().getMemberType() : in.getType();
            if (!Nullable.strip(inType).equals(on)) {
                throw new ProblemException(TypeProblems.get().mismatch("The in of a case", on, inType));
            }
            Type type = TypeMatch.commonType(context.getProject().getTypeSet(),
                    List.of(result.getType(), givenTypes.get(2)));
            return TelberoFunction.create(this, List.of(givenTypes.get(0), givenTypes.get(1), type), type, args -> {
                for (Object element : (List<?>) args.get(1)) {
                    Tuple matching = (Tuple) element;
                    Object match = matching.fetch(in);
                    if (inList ? match != null && ((List<?>) match).contains(args.get(0)) : Objects.equals(match, args.get(0))) {
                        return type.coerce(matching.fetch(result));
                    }
                }
                return args.get(2);
            });
        });
    }
}
