/*
 * Realizes a function that turns each row of a relation or list into an (x, y) point and builds a
 * non-stackable linear continuous curve from those points. At realize time it checks the argument
 * count and finds the row type. It realizes the x and y lambdas against that row type, requires a
 * numeric x, and derives the curve's return type from the y lambda's result type. At call time
 * each row is run through both lambdas, and rows with a null x or y are skipped. The points are
 * kept in ascending x order by binary-search insertion, and a repeated x raises a problem.
 */
package nz.org.telbero.defaults.interp;

import com.google.common.collect.Range;
import com.google.common.primitives.Doubles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.ScopedLambdaExpression;
import nz.org.telbero.engine.types.LambdaType;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.RelationType;
import nz.org.telbero.engine.types.ScopedLambdaType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.util.FunctionCallOptions;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.FunctionCall;
import nz.org.telbero.rl.ast.Lambda;

/**
 * Builds a linear continuous curve from x and y values taken from each row
 * of the given relation or list.
 */
public class ToContinuousCurve extends BaseRealizableFunction {

    /**
     * Problem instances built from LocalProblems, raised for a duplicate x, an unusable y type and
     * a result with no points.
     */
    public static final LocalProblems PROBLEMS = Problems.get(LocalProblems.class);        
    
    public interface LocalProblems extends ProblemFactory {
        /**
         * Receives the repeated x value and the row it came from, so the message can point at the
         * offending row.
         */
        Problem duplicateXValue(double xValue, Object row);
        
        Problem badYValue(Expression yExpression);
        
        /**
         * Receives the number of rows read, including rows skipped because their x or y was null.
         */
        Problem empty(int tupleCount);
    }

    /**
     * Bound from the call's options argument; applyLogToX is copied into the builder's logScale.
     */
    public static class Options {
        @ParameterField
        public boolean applyLogToX = false;
    }

    public static final ArgumentList ARGUMENTS = ArgumentList.fromArray(
        new FunctionArgument("relation", RelationType.WILD),
        new FunctionArgument("x-value", new LambdaType("row")),
        new FunctionArgument("y-value", new LambdaType("row")),
            FunctionCallOptions.options(Options.class));
    
    

    public ToContinuousCurve() {
        super(ARGUMENTS, NonStackableLinearContinuousFunctionType.ANY);
    }

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall, List<Type> givenTypes) {
        return ProblemException.catching(() -> {            
            // Between 3 and ARGUMENTS.size() arguments are allowed, because the options argument
            // may be left out.
            if(givenTypes.size() < 3 || givenTypes.size() > ARGUMENTS.size()) {
                throw new ProblemException(ArgsProblems.get().wrongNumber(Range.closed(3, ARGUMENTS.size()), givenTypes.size()));
            }
            // The row type is a relation's member type or, failing that, a list's member type; any
            // other first argument is reported as a mismatch on "relation".
            Type elementType = givenTypes.get(0)
                    .findAllowNull(RelationType.class)
                    .map(RelationType::getMemberType)
                    .or(() -> givenTypes.get(0).findAllowNull(RSList.class).map(RSList::getMemberType))
                    .orElseThrow(() -> new ProblemException(ArgsProblems.mismatch(ARGUMENTS.get("relation"), givenTypes.get(0))));

            // Both lambdas are realized against the same row type, so each sees the same row
            // variable.
            LambdaArg xArg = buildLambdaArg(context, functionCall, givenTypes, elementType, "x-value");
            LambdaArg yArg = buildLambdaArg(context, functionCall, givenTypes, elementType, "y-value");
            Options options = FunctionCallOptions.bindOptions(Options.class, context, arguments, functionCall).getOrThrow();
            
            Type xArgType = xArg.expression.getResultType();
            // The x type passes if it is either the floating or the integer type; at call time
            // both are read through Number.doubleValue.
            if(xArgType.findAllowNull(Types.FLOATING.getClass()).isEmpty()&&
                    xArgType.findAllowNull(Types.INTEGER.getClass()).isEmpty()) {
                throw new ProblemException(TypeProblems.get().mismatch("x-value", Types.FLOATING, xArgType));
            }

            LinearContinuousFunctionBuilder builder = new LinearContinuousFunctionBuilder(context);
            builder.logScale = options.applyLogToX;
            builder.yExpressionType = Optional.of(yArg.expression.getResultType());
            builder.xType = Types.FLOATING;
            // The y result type decides the curve type; if the builder cannot accept it, the
            // failure is reported as badYValue on the y expression.
            NonStackableLinearContinuousFunctionType returnType = builder.buildNonStackable(b -> {}).getOrThrow(PROBLEMS.badYValue(yArg.expression.getExpression()));
            
            // The closure captures the realized lambdas, so realization happens once and each call
            // only evaluates rows.
            return TelberoFunction.create(this, givenTypes, returnType, (args) -> {
                List<Tuple> tuples;
                Object input = args.get(0);
                if(input instanceof Relation) {
                    tuples = ((Relation)input).stream().toList();
                } else if(input instanceof List) {
                    tuples = (List<Tuple>)input;
                } else {
                    throw new AssertionError("Unexpected list type - " + input);
                }
                
                LinkedList<Double> xValues = new LinkedList<>();
                LinkedList<Object> yValues = new LinkedList<>();

                for(var row : tuples) {
                    Number x = (Number)xArg.evaluate(args, row);
                    if(x == null) {
                        continue;
                    }

                    double xValue = x.doubleValue();
                    // The insertion index is found before y is evaluated, so a duplicate x throws
                    // even when that row's y would be null and the row skipped.
                    int insertionIndex = findInsertionIndex(xValues, xValue, row);
                                        
                    Object y = yArg.evaluate(args, row);
                    // A null y drops the row before insertion, leaving both lists unchanged.
                    if(y==null) {
                        continue;
                    }
                    // Inserting at the same index in both lists keeps each y paired with its x;
                    // for example, xValues [1, 5] with a new x of 3 gives index 1 and [1, 3, 5].
                    xValues.add(insertionIndex, xValue);
                    yValues.add(insertionIndex, y);
                    
                    assert(isSorted(xValues));                    
                }
                
                // Reached when the input was empty or every row had a null x or y.
                if(xValues.isEmpty()) {
                    throw new TelberoException(PROBLEMS.empty(tuples.size()));
                }
                return new NonStackableLinearContinuousState(Doubles.toArray(xValues), yValues.toArray());
            });                    
            
        });
    }

    /**
     * Checks ascending order by sorting a copy and comparing it with the list; it is called only
     * from the assert, so it runs only with assertions enabled.
     */
    private boolean isSorted(LinkedList<Double> xValues) {
        List<Double> copy = new ArrayList<Double>(xValues);
        copy.sort(Double::compareTo);
        return copy.equals(xValues);
    }

    private int findInsertionIndex(LinkedList<Double> xValues, double x, Object context) {
        // A special case to avoid the cost of binary search. 
        if(xValues.isEmpty()) {
            return 0;
        }

        // For [1.0, 5.0] and x = 3.0 the search returns -2, and -(-2 + 1) gives insertion index 1.
        int index = Collections.binarySearch(xValues, x);
        if(index >= 0) {
            throw new TelberoException(PROBLEMS.duplicateXValue(x,context));
        }
        //as per the docs:
        //  returns the index of the search key, if it is contained in the list;
        //  otherwise, (-(insertion point) - 1). 
        //
        // The insertion point is defined as the point at which the key would be inserted into the list: 
        // the index of the first element greater than the key, or list.size() if all elements in the list are less than the specified key. 
        //This is the index where we need to insert the new value
        return -(index + 1);
    }

    /**
     * Pairs the declared argument, used for its position in the call, with the lambda body
     * realized against the row type.
     */
    record LambdaArg(FunctionArgument arg, RealizedExpression expression) {
        public Object evaluate(List<Object> args, Object row) {
            // At call time the argument at this position holds the lambda value the caller
            // supplied.
            ScopedLambdaExpression givenLambda = (ScopedLambdaExpression) args.get(arg.getIndex());
            //dynamically set up our context to run this thing. AKA inject some
            // variables in place before we call it.
            Tuple combinedScope = givenLambda.buildCallingScope(expression.getInputType().asStruct(), new Object[] { row });
            return expression.evaluate(combinedScope);            
        }
    }

    /**
     * Realizes the lambda given for the named argument against a calling scope built from the member type.
     */
    private LambdaArg buildLambdaArg(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes, Type memberType, String argName) throws ProblemException{

        FunctionArgument functionArgument = ARGUMENTS.get(argName);
        FunctionCall.Argument argExpression = ARGUMENTS.getRequiredArgument(functionCall, argName).getOrThrow();

                final Expression exp = argExpression.getValue();
                // The argument must be written as a lambda; any other expression is reported as a
                // type mismatch.
                Lambda lambdaExpression = exp.isA(Lambda.class)
                        .orElseThrow(() -> new ProblemException(TypeProblems.get().mismatch(argExpression, Lambda.class, exp.getClass())));

                // The given type at this argument's position is expected to hold a
                // ScopedLambdaType, which supplies the calling-scope shape.
                ScopedLambdaType lambdaType = givenTypes
                        .get(functionArgument.getIndex())
                        .find(ScopedLambdaType.class).get();

                // The scope type is built from the row type, so the lambda body is realized with
                // access to the row.
                Struct lambdaScopeType = lambdaType.buildCallingScopeType(memberType);
                RealizedExpression realizedExpression = context.getExpressionRealizer().realize(lambdaScopeType, lambdaExpression.getExpression()).getOrThrow();   
                
                return new LambdaArg(functionArgument, realizedExpression);
    }
}
