package nz.org.telbero.defaults.function;

import java.util.List;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.lookup.LookupTable;
import nz.org.telbero.engine.lookup.LookupTableType;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code lookup(table, key)}: the value that the lookup table, such as one from {@code to_lookup_table} or a bookmark,
 * holds for the key, or null when it holds none.  The key is taken as a value of the table's key type.
 */
public class LookupFunction extends BaseRealizableFunction {

    public LookupFunction() {
        super(ArgumentList.fromArray(
                new FunctionArgument("lookup-table", new LookupTableType(Types.ANYTHING, Types.ANYTHING)),
                new FunctionArgument("key", Types.ANYTHING)), Nullable.ANYTHING);
    }

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        if (givenTypes.size() != 2) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(2, givenTypes.size()));
        }
        return givenTypes.get(0).findAllowNull(LookupTableType.class)
                .map(table -> ResultOrProblems.of(TelberoFunction.create(this, List.of(table, table.getKeyType()),
                        Nullable.of(table.getValueType()), args -> ((LookupTable) args.get(0)).lookup(args.get(1)))))
                .orElseGet(() -> ResultOrProblems.failed(ArgsProblems.mismatch(arguments.get(0), givenTypes.get(0))));
    }
}
