/*
 * Realizing checks the argument count, finds the relation's row type, realizes the key and value
 * lambda bodies against it, and checks the key's type. The function it returns scans the whole
 * relation on every call into a HashMap, pairing the runtime lambdas with the bodies realized
 * once. The HashMap is wrapped as a MapLookupTable. ARGUMENTS is public so that lazy_lookup can
 * share this signature.
 */
package nz.org.telbero.defaults.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import nz.org.telbero.defaults.lookup.MapLookupTable;
import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.lookup.LookupTableType;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.rl.RealizableFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.ScopedLambdaExpression;
import nz.org.telbero.engine.types.LambdaType;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RelationType;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code to_lookup_table(relation, key: row -> ..., value: row -> ...)}: a lookup table of the value of each row of
 * the relation by its key, which must be text, a number, a boolean or a date.  Rows with a null key are left out, and
 * of rows with the same key the last one's value is kept.
 */
public class ToLookupTable implements RealizableFunction {

    /**
     * The order matters: realizeBody finds each lambda's given type by its index here, and the
     * function reads args 0, 1 and 2 by position.
     */
    public static final ArgumentList ARGUMENTS = ArgumentList.fromArray(
            new FunctionArgument("relation", RelationType.WILD),
            new FunctionArgument("key", new LambdaType("row")),
            new FunctionArgument("value", new LambdaType("row")));

    /**
     * The classes of the values that a key may be of, whose equal values are equal in Java.
     */
    private static final Set<Class<?>> KEY_CLASSES = Set.of(String.class, Long.class, Double.class, BigDecimal.class,
            Boolean.class, java.util.Date.class);

    /**
     * Uses the broad table type of any keys and values; the real types are known only after
     * realize.
     */
    public TelberoFunction asTelberoFunction() {
        return RealizableFunction.asFunction(this, ARGUMENTS, new LookupTableType(Types.ANYTHING, Types.ANYTHING));
    }

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        if (givenTypes.size() != ARGUMENTS.size()) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(ARGUMENTS.size(), givenTypes.size()));
        }
        return ProblemException.catching(() -> {
            // Fails with a mismatch on the first argument when its type has no RelationType.
            Type rowType = givenTypes.get(0).find(RelationType.class).map(RelationType::getMemberType)
                    .orElseThrow(() -> new ProblemException(ArgsProblems.mismatch(ARGUMENTS.get(0), givenTypes.get(0))));
            RealizedExpression key = realizeBody(context, functionCall, givenTypes, "key", rowType);
            RealizedExpression value = realizeBody(context, functionCall, givenTypes, "value", rowType);
            // Nullability is stripped because null keys are skipped at run time. The check uses
            // the unwrapped internal class, so a text key (String) passes and a key of any class
            // outside the set fails.
            Type keyType = Nullable.strip(key.getResultType());
            if (!KEY_CLASSES.contains(keyType.getUnwrappedType().internalType())) {
                throw new ProblemException(TypeProblems.get().mismatch("The key of a lookup table",
                        "text, a number, a boolean or a date", keyType));
            }
            LookupTableType type = new LookupTableType(keyType, value.getResultType());
            return TelberoFunction.create(this, givenTypes, type, args -> {
                ScopedLambdaExpression keyLambda = (ScopedLambdaExpression) args.get(1);
                ScopedLambdaExpression valueLambda = (ScopedLambdaExpression) args.get(2);
                Map<Object, Object> values = new HashMap<>();
                // try-with-resources closes the relation's stream after the scan, even when a
                // lambda throws.
                try (Stream<Tuple> rows = ((Relation) args.get(0)).stream()) {
                    rows.forEach(row -> {
                        Object rowKey = keyLambda.call(key, row);
                        // A null key drops the row. put overwrites, so rows (a, 1) then (a, 2)
                        // leave a mapped to 2.
                        if (rowKey != null) {
                            values.put(rowKey, valueLambda.call(value, row));
                        }
                    });
                }
                // The table uses the stripped key type. Its value type stays as realized and may
                // be nullable.
                return new MapLookupTable(values, keyType, type.getValueType());
            });
        });
    }

    /**
     * The given type passed in is the one at the argument's index in ARGUMENTS, so givenTypes must
     * come in that order.
     */
    private RealizedExpression realizeBody(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes, String name, Type rowType) throws ProblemException {
        return ScopedLambdaExpression.realizeBody(context, name,
                ARGUMENTS.getRequiredArgument(functionCall, name).getOrThrow().getExpression(),
                givenTypes.get(ARGUMENTS.get(name).getIndex()), rowType);
    }

    @Override
    public String toString() {
        // Gives the function's name in expressions.
        return "to_lookup_table";
    }
}
