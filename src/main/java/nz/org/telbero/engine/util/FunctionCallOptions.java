package nz.org.telbero.engine.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.bind.BoundParameters;
import nz.org.telbero.engine.bind.JavaParameterSet;
import nz.org.telbero.engine.bind.Parameter;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * Options of a function: its last argument, a struct whose members set the {@link nz.org.telbero.engine.bind.ParameterField}
 * fields of an options class, e.g. {@code simple_math(2, 3, {operation: 'DIVIDE'})}.  Fields not given keep their
 * values.
 */
public class FunctionCallOptions {

    public static final String ARGUMENT_NAME = "options";

    private FunctionCallOptions() {
    }

    /**
     * The optional argument that takes the options of the given class: it takes a value of any type, as a call may
     * give any of the options, and {@link #bindOptions} checks them.
     */
    public static FunctionArgument options(Class<?> optionsClass) {
        return FunctionArgument.optional(ARGUMENT_NAME, Types.ANYTHING);
    }

    /**
     * A new object of the options class with the options the call gives.  The options must be constant.
     */
    public static <T> ResultOrProblems<T> bindOptions(Class<T> optionsClass, RealizationContext context,
            ArgumentList arguments, FunctionCall functionCall) {
        JavaParameterSet<T> parameters = JavaParameterSet.fromBindingClass(optionsClass);
        ResultOrProblems<FunctionCall.Argument> given = arguments.getRequiredArgument(functionCall, ARGUMENT_NAME);
        Map<String, List<?>> values = new LinkedHashMap<>();
        if (given.isPresent()) {
            ResultOrProblems<Object> options = context.getExpressionRealizer()
                    .realizeConstant(given.get().getExpression())
                    .flatMap(realized -> realized.getResultType() instanceof Struct
                            ? ResultOrProblems.of(realized.evaluateConstant())
                            : ResultOrProblems.failed(ArgsProblems.get().typeMismatch(ARGUMENT_NAME, Struct.EMPTY_STRUCT,
                                    realized.getResultType())));
            if (!options.isPresent()) {
                return ResultOrProblems.failed(options.getProblems());
            }
            Tuple tuple = (Tuple) options.get();
            tuple.getStruct().getMembers().stream().filter(m -> tuple.fetch(m) != null)
                    .forEach(m -> values.put(m.getKey(), List.of(tuple.fetch(m))));
        }
        BoundParameters bound = parameters.bind(context.getBindingContext(), values);
        List<String> names = parameters.getDeclared().stream().map(Parameter::getName).collect(Collectors.toList());
        return bound.withMoreProblems(bound.getExtraneous().keySet().stream()
                        .map(option -> ArgsProblems.get().noSuchOption(option, names)).collect(Collectors.toList()))
                .flatMap(b -> ResultOrProblems.of(parameters.bindToObject(b).getBoundToObject()))
                .composeFailure(Problems.foundWith(ARGUMENT_NAME));
    }

    /**
     * As {@link #bindOptions(Class, RealizationContext, ArgumentList, FunctionCall)}.
     *
     * @throws ProblemException with the problems binding the options
     */
    public static <T> T bindOptionsOrThrow(Class<T> optionsClass, RealizationContext context, ArgumentList arguments,
            FunctionCall functionCall) throws ProblemException {
        return bindOptions(optionsClass, context, arguments, functionCall).getOrThrow();
    }
}
