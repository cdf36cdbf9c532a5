package nz.org.telbero.engine.function.lang;

import java.util.ArrayList;
import java.util.List;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code merge(lhs, rhs)}: one struct with the members of both, those of lhs first; a member of rhs takes the place of
 * the member of lhs with its name, e.g. {@code merge({a: 1, b: 2}, {b: 'two', c: 3})} is {@code {a: 1, b: 'two', c: 3}}.
 */
public class MergeStruct extends BaseRealizableFunction {

    public MergeStruct() {
        super(ArgumentList.fromArray(new FunctionArgument("lhs", Struct.EMPTY_STRUCT),
                new FunctionArgument("rhs", Struct.EMPTY_STRUCT)), Struct.EMPTY_STRUCT);
    }

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        if (givenTypes.size() != 2) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(2, givenTypes.size()));
        }
        return ProblemException.catching(() -> {
            Struct lhs = argumentType(givenTypes, 0, Struct.class);
            Struct rhs = argumentType(givenTypes, 1, Struct.class);
            Struct.StructBuilder builder = new Struct.StructBuilder(lhs.size() + rhs.size());
            // where each member of the result comes from: the member of lhs or of rhs (the argument at its index)
            List<Struct.StructMember> sources = new ArrayList<>();
            List<Integer> sides = new ArrayList<>();
            for (Struct.StructMember member : lhs.getMembers()) {
                Struct.StructMember source = rhs.getMember(member.getKey()).orElse(member);
                builder.add(member.getKey(), source.getType());
                sources.add(source);
                sides.add(source == member ? 0 : 1);
            }
            rhs.getMembers().stream().filter(m -> lhs.getMember(m.getKey()).isEmpty()).forEach(m -> {
                builder.add(m.getKey(), m.getType());
                sources.add(m);
                sides.add(1);
            });
            Struct merged = builder.buildOr().get();
            return TelberoFunction.create(this, List.of(lhs, rhs), merged, args -> {
                Object[] values = new Object[sources.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = ((Tuple) args.get(sides.get(i))).fetch(sources.get(i));
                }
                return Tuple.ofValues(merged, values);
            });
        });
    }
}
