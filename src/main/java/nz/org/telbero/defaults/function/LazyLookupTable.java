/*
 * Delegates all checks and the realizing of the key and value lambdas to an eager to_lookup_table,
 * so a bad call fails when the expression is realized, not when the table is first used. On
 * success it wraps the eager function in one with the same arguments and table type. Each call of
 * that wrapper returns a table that holds a memoized supplier of the eager call, and builds the
 * real table on its first lookup only.
 */
package nz.org.telbero.defaults.function;

import com.google.common.base.Suppliers;

import java.util.List;
import java.util.function.Supplier;

import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.lookup.LookupTable;
import nz.org.telbero.engine.lookup.LookupTableType;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code lazy_lookup(relation, key: row -> ..., value: row -> ...)}: the lookup table of {@code to_lookup_table},
 * whose relation is read the first time a key is looked up in it, not when the table is made.
 */
public class LazyLookupTable extends BaseRealizableFunction {

    /**
     * Its failed result passes through unchanged, since map applies only on success.
     */
    private final ToLookupTable eager = new ToLookupTable();

    public LazyLookupTable() {
        super(ToLookupTable.ARGUMENTS, new LookupTableType(Types.ANYTHING, Types.ANYTHING));
    }

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        return eager.realize(context, functionCall, givenTypes).map(table -> {
            // The cast holds because to_lookup_table always realizes with a LookupTableType as its
            // return type.
            LookupTableType type = (LookupTableType) table.getReturnType();
            return TelberoFunction.create(this, givenTypes, type, args -> {
                // Guava's memoize runs the eager call at most once per supplier, but each call of
                // this function makes its own supplier, so separate calls each build their own
                // table.
                Supplier<LookupTable> built = Suppliers.memoize(() -> (LookupTable) table.call(args));
                return new LookupTable() {
                    @Override
                    public Object lookup(Object key) {
                        return built.get().lookup(key);
                    }

                    @Override
                    public Type getKeyType() {
                        // Both types come from the realized type, so asking for them never
                        // triggers the build.
                        return type.getKeyType();
                    }

                    @Override
                    public Type getValueType() {
                        return type.getValueType();
                    }
                };
            });
        });
    }
}
