package nz.org.telbero.engine.agg.impl;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.agg.AggregateFunction;
import nz.org.telbero.engine.agg.RealizedAggregateFunction;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.rl.ast.Expression;

/**
 * Base class for aggregate functions that aggregate a single expression. The expression's type is checked against
 * the supported input types before the function is realized.
 */
@Data
public abstract class BaseAggregateFunction<T, V> implements AggregateFunction{
    /**
     * Input types checked against getSupportedInputTypes once Nullable is stripped from the
     * expression's type.
     */
    public static final Set<Type> NUMBER_TYPES = ImmutableSet.of(Types.INTEGER, Types.FLOATING, Types.DECIMAL);
    public static final Set<Type> ALL_TYPES = ImmutableSet.of(Types.INTEGER, Types.FLOATING, 
            Types.DECIMAL, Types.BOOLEAN, Types.DATE, Types.TEXT, Types.ANYTHING, Types.GEOMETRY); 
    
    private final String alias;
    private final List<Expression> arguments;

    public BaseAggregateFunction(String alias) {
        this(alias, Collections.emptyList());
    }

    public BaseAggregateFunction(String alias, List<Expression> arguments) {
        this.alias = alias;
        this.arguments = arguments;
    }

    /**
     * Together with getMaxArguments, exactly one argument is accepted.
     */
    @Override
    public int getMinArguments() {
        return 1;
    }

    @Override
    public int getMaxArguments() {
        return 1;
    }

    /**
     * Steps run in order (argument validation, expression realization, type check, result type,
     * subclass realize), and the first problem stops the rest.
     */
    @Override
    public final ResultOrProblems<RealizedAggregateFunction<?>> realize(Struct inputType, 
            ExpressionRealizer expressionRealizer) {
        // For now, use only the first argument.
        Expression expr = arguments.get(0);
        return validateArguments(inputType, arguments, expressionRealizer).flatMap(argValidationResult -> {
            return expressionRealizer.realize(inputType, expr).flatMap(realExpr -> {
                // Stripping Nullable lets a nullable expression of a supported type pass; the
                // error and the result type still use the original type.
                Type notNullType = Nullable.strip(realExpr.getResultType());
                boolean found = false;
                // TOTHINK: Would allowing Nullable input Types simplify these rules?
                if (getSupportedInputTypes().contains(Types.ANYTHING)) {
                    found = true;
                } else {
                    for (Type supportedType : getSupportedInputTypes()) {
                        if (notNullType.getUnwrappedType().equals(supportedType)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    return ResultOrProblems.error("%s can not accept type '%s', must be one of %s",
                            getId(), realExpr.getResultType(), getSupportedInputTypes());
                }

                // Given the unstripped type, so a nullable input can produce a nullable result.
                return getResultTypeFor(realExpr.getResultType(), argValidationResult).flatMap(resultType -> {
                    RealizeArgs<V> args = new RealizeArgs<>();
                    args.expression = realExpr;
                    args.expressedInputType = realExpr.getResultType();
                    args.inputType = inputType;
                    args.resultType = resultType;
                    args.validatedArgs = argValidationResult;
                    return realize(args);
                });
            });
        });
    }

    protected abstract ResultOrProblems<V> validateArguments(Struct inputType, List<Expression> arguments, ExpressionRealizer expressionRealizer);

    /**
     * @return The supported input types Set of Types
     * A list of Type's that can be used with that function.
     */
    protected abstract Set<Type> getSupportedInputTypes();
    
    /**
     * @param expressedInputType The input tuple Type for the expression fed to this aggregation
     * @return The type of the result this aggregation produces for the given input type.
     */
    protected abstract ResultOrProblems<? extends Type> getResultTypeFor(Type expressedInputType, V validatedArgs);

    /**
     * Realize the aggregation function. The args are fully validated by the time this method is called, so this function should just
     * capture all the information required to do the aggregation function.
     * 
     * @param args The realization arguments
     * @return A realized AggregateFunction
     **/
    protected abstract ResultOrProblems<RealizedAggregateFunction<?>> realize(RealizeArgs<V> args);
    
    @Override
    public String toString() {
        List<String> argumentExpressions = getArguments().stream().map((e) -> e.toSource()).collect(Collectors.toList());
        return String.format("%s(%s) as %s", getId(), argumentExpressions, getAlias());
    }


    /**
     * Everything needed to realize the aggregation function.
     */
    protected static class RealizeArgs<V> {
        Struct inputType;
        RealizedExpression expression;
        Type expressedInputType; // convenience for expression.getResultType()
        Type resultType;
        V validatedArgs;
    }

}
