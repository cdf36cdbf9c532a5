/*
 * Builds, at realization, a struct type that lacks one named member, and at each evaluation copies
 * the values of the kept members from the input tuple. The name must be constant text so that the
 * result type is fixed before any value is seen. A name that is not a member of the struct fails
 * realization.
 */
package nz.org.telbero.engine.function.lang;

import java.util.List;
import java.util.stream.Collectors;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Text;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code remove_attr(struct, name)}: the struct without its member of the given name, which is constant text, e.g.
 * {@code remove_attr({a: 1, b: 2}, 'a')} is {@code {b: 2}}.
 */
public class RemoveAttr extends BaseRealizableFunction {

    public RemoveAttr() {
        super(ArgumentList.fromArray(new FunctionArgument("struct", Struct.EMPTY_STRUCT),
                new FunctionArgument("name", Types.TEXT)), Struct.EMPTY_STRUCT);
    }

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        if (givenTypes.size() != 2) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(2, givenTypes.size()));
        }
        return ProblemException.catching(() -> {
            Struct struct = argumentType(givenTypes, 0, Struct.class);
            // The name is realized as a constant, so a name computed from data is rejected here.
            RealizedExpression name = constantArgument(context, functionCall, "name");
            if (!(name.getResultType() instanceof Text)) {
                throw new ProblemException(TypeProblems.get().mismatch("name", "constant text", name.getResultType()));
            }
            String removed = (String) name.evaluateConstant();
            // Removing a member that is not there is reported as a problem instead of returning
            // the struct unchanged.
            if (struct.getMember(removed).isEmpty()) {
                throw new ProblemException(GeneralProblems.get().noSuchObjectExists(removed, Struct.StructMember.class));
            }
            // Kept members stay in their original order; {a, b, c} without b keeps a, then c.
            List<Struct.StructMember> kept = struct.getMembers().stream().filter(m -> !m.getKey().equals(removed))
                    .collect(Collectors.toList());
            Struct.StructBuilder builder = new Struct.StructBuilder(kept.size());
            kept.forEach(m -> builder.add(m.getKey(), m.getType()));
            Struct result = builder.buildOr().get();
            // Values are fetched through the kept members of the given type, so their order
            // matches the order in which the result type was built.
            return TelberoFunction.create(this, List.of(struct, Types.TEXT), result,
                    args -> Tuple.ofValues(result, kept.stream().map(((Tuple) args.get(0))::fetch).toArray()));
        });
    }
}
