package nz.org.telbero.engine.rl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Value;

import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * A call of a function whose arguments are still being chosen, each given as source text: for instance an aggregate
 * function chosen by name, whose first argument is the attribute chosen afterwards.
 */
@Value
public class FunctionCallPrototype {

    String functionName;
    List<String> arguments;

    public FunctionCallPrototype(String functionName) {
        this(functionName, List.of());
    }

    public FunctionCallPrototype(String functionName, List<String> arguments) {
        this.functionName = functionName;
        this.arguments = List.copyOf(arguments);
    }

    /**
     * This call with the given source as its first argument, in place of any first argument it has.
     */
    public FunctionCallPrototype setFirstArgument(String source) {
        List<String> newArguments = new ArrayList<>(arguments);
        if (newArguments.isEmpty()) {
            newArguments.add(source);
        } else {
            newArguments.set(0, source);
        }
        return new FunctionCallPrototype(functionName, newArguments);
    }

    /**
     * The call, with its arguments parsed.
     *
     * @throws nz.org.telbero.dsl.ParseException if an argument's source does not parse
     */
    public FunctionCall build() {
        return FunctionCall.create(functionName, arguments.stream()
                .map(source -> new FunctionCall.Argument(ExpressionParser.parseString(source))).collect(Collectors.toList()));
    }
}
