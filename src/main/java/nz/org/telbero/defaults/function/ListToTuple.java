/*
 * Realizing evaluates the names once, as a constant, because they fix the result's struct type
 * before any value is seen. Each member is the nullable element type of the list. The function
 * then fits each list it gets to that struct's size, cutting it short or padding with nulls.
 */
package nz.org.telbero.defaults.function;

import java.util.ArrayList;
import java.util.List;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Text;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code list_to_tuple(list, names)}: a struct of the elements of the list, the first named by the first of the
 * names, and so on, e.g. {@code list_to_tuple([1, 2], ['low', 'high'])} is {@code {low: 1, high: 2}}.  The names are
 * constant text; a member is null where the list is too short, and elements past the names are left out.
 */
public class ListToTuple extends BaseRealizableFunction {

    public ListToTuple() {
        super(ArgumentList.fromArray(new FunctionArgument("list", RSList.create(Types.ANYTHING)),
                new FunctionArgument("names", RSList.create(Types.TEXT))), Struct.EMPTY_STRUCT);
    }

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        // The count is checked first, as the steps below read the arguments by index.
        if (givenTypes.size() != 2) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(2, givenTypes.size()));
        }
        // Any ProblemException thrown inside, by the argument helpers, the text check or the
        // struct build, becomes a failed result here.
        return ProblemException.catching(() -> {
            RSList list = argumentType(givenTypes, 0, RSList.class);
            RealizedExpression names = constantArgument(context, functionCall, "names");
            // The names must have a list-of-text type, since each one becomes a member name.
            if (!names.getResultType().find(RSList.class).map(l -> l.getMemberType() instanceof Text).orElse(false)) {
                throw new ProblemException(TypeProblems.get().mismatch("names", "a constant list of text",
                        names.getResultType()));
            }
            Struct.StructBuilder builder = new Struct.StructBuilder(0);
            for (Object name : (List<?>) names.evaluateConstant()) {
                // Members are nullable because a short list leaves them null.
                builder.add((String) name, Nullable.of(list.getMemberType()));
            }
            // getOrThrow turns a failed build into a thrown problem, which the catching above
            // reports.
            Struct type = builder.buildOr().getOrThrow();
            return TelberoFunction.create(this, List.of(list, names.getResultType()), type, args -> {
                List<?> elements = (List<?>) args.get(0);
                // Copied into an ArrayList so it can be padded: for names ['low', 'high'], [1, 2,
                // 3] gives [1, 2] and [1] gives [1, null].
                List<Object> values = new ArrayList<>(elements.subList(0, Math.min(elements.size(), type.size())));
                while (values.size() < type.size()) {
                    values.add(null);
                }
                return Tuple.ofValues(type, values.toArray());
            });
        });
    }
}
