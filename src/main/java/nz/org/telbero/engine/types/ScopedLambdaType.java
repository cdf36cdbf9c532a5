package nz.org.telbero.engine.types;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The type of a lambda expression given as an argument: its argument names and the type of the scope it was
 * written in, whose members its body may use besides the arguments.
 */
@EqualsAndHashCode(callSuper = true)
public class ScopedLambdaType extends LambdaType {

    @Getter private final Struct scopeType;

    public ScopedLambdaType(Struct scopeType, List<String> argNames) {
        super(argNames);
        this.scopeType = scopeType;
    }

    /**
     * The type that the lambda's body is realized against when called with arguments of the given types: the
     * arguments first, in order, then the members of the scope that no argument hides.
     */
    public Struct buildCallingScopeType(Type... argTypes) {
        List<String> argNames = getArgNames();
        if (argTypes.length != argNames.size()) {
            throw new IllegalArgumentException(
                    String.format("%d argument types given for lambda of %d arguments", argTypes.length, argNames.size()));
        }
        Struct.StructBuilder builder = new Struct.StructBuilder(argTypes.length + scopeType.size());
        for (int i = 0; i < argTypes.length; i++) {
            builder.add(argNames.get(i), argTypes[i]);
        }
        scopeType.getMembers().stream().filter(member -> !argNames.contains(member.getKey()))
                .forEach(member -> builder.add(member.getKey(), member.getType()));
        return builder.buildOr().get();
    }
}
