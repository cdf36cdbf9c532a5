package nz.org.telbero.engine.agg.impl;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.Tuple;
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
 * I implement the count aggregate function.  This allows users to call
 * <em>count(argument)</em> to  return the total number of non-null elements in the collection.
 *
 * <p>Note: if the argument is a boolean then we count all the non-null elements that are true.
 */
public class Count extends BaseAggregateFunction<Count.Counter, Object> {

    /**
     * Returns an unconfigured instance registered under ID; clone supplies the alias and
     * arguments.
     */
    public Count() {
        super(ID);
    }

    public Count(String alias, List<Expression> arguments) {
        super(alias, arguments);
    }

    /** The identifier for the magic "count" function */
    public static final String ID = "count";

    @Override
    public String getId() {
        return ID;
    }


    @Override
    public AggregateFunction clone(String newAlias,
                                   List<Expression> newArguments) {
        return new Count(newAlias, newArguments);
    }


    @Override
    protected ResultOrProblems<Object> validateArguments(Struct inputType, List<Expression> argsToValidate,
                                                            ExpressionRealizer expressionRealizer) {
        // count takes no extra arguments, so a placeholder object stands in as the validated
        // result.
        return ResultOrProblems.of(new Object());
    }


    @Override
    protected Set<Type> getSupportedInputTypes() {
        // Any input type is accepted because only null-ness, and truth for booleans, is examined.
        return Collections.singleton(Types.ANYTHING);
    }


    @Override
    protected ResultOrProblems<? extends Type> getResultTypeFor(Type expressedType, Object validatedArgs) {
        return ResultOrProblems.of(Types.INTEGER);
    }


    @Override
    protected ResultOrProblems<RealizedAggregateFunction<?>> realize(RealizeArgs<Object> args) {
        // Nullable is stripped so that a nullable boolean input still counts only true values.
        return ResultOrProblems.of(new CountImpl(args.inputType, args.expression, Nullable.strip(args.expressedInputType)));
    }


    /**
     * I am an effective AggregateFunction that counts all non-null values.  Note: if the input type
     * of the expression we are aggregating from is boolean then we count the number of elements
     * that are true.
     */
    protected class CountImpl implements RealizedAggregateFunction<Counter> {

        private final Struct inputType;
        private final RealizedExpression expression;
        private final Type expressedInputType;
        private final Type resultType = Types.INTEGER;


        public AggregateFunction getFunction() {
            return Count.this;
        }

        public Struct getInputType() {
            return this.inputType;
        }

        @Override
        public Type getResultType() {
            return this.resultType;
        }

        @Override
        public void apply(Counter accumulator, Tuple tuple) {
            Object value = this.expression.evaluate(tuple);
            if (value != null) {


                // This is an identity comparison against the stripped type, so only the BOOLEAN
                // type itself switches to counting true values.
                if (this.expressedInputType == Types.BOOLEAN) {
                    // If the input expression type is boolean then we count the number of values
                    // that are true.
                    if (Boolean.TRUE.booleanValue() == ((Boolean)value).booleanValue()) {
                        accumulator.count += 1;
                    }
                }
                else {
                    // We count all non-null values.
                    accumulator.count += 1;
                }
            }
        }

        @Override
        public Object processAccumulator(Counter accumulator) {
            // An empty group, or one with only null values, yields 0 rather than null.
            return Long.valueOf(accumulator.count);
        }

        @Override
        public Counter combineAccumulators(Counter lhs, Counter rhs) {

            // Merges into lhs in place and returns it. Long.sum wraps on overflow like plain long
            // addition.
            lhs.count = Long.sum(lhs.count, rhs.count);
            return lhs;
        }

        @Override
        public Counter newAccumulator() {
            return new Counter();
        }

        public CountImpl(Struct inputType, RealizedExpression expression, Type expressedInputType) {
            this.inputType = inputType;
            this.expression = expression;
            this.expressedInputType = expressedInputType;
        }
    }


    /**
     * Mutable so that apply and combineAccumulators can update it without allocating.
     */
    public static class Counter {
        public long count = 0L;
    }
}
