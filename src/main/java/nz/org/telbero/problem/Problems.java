package nz.org.telbero.problem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Value;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.problem.SeverityLevel;

/**
 * Builds problems: from problem factory interfaces (see {@link #get(Class)}) and from common situations.
 */
public class Problems {

    /**
     * The code of a problem made by a problem factory's method: the interface and the method's name.  Its text comes
     * from the message bundle beside the interface (see the engine's messages).
     */
    @Value
    public static class FactoryCode implements ProblemCode {
        Class<?> factory;
        String method;

        @Override
        public String name() {
            return factory.getSimpleName() + "." + method;
        }
    }

    private Problems() {
    }

    /**
     * An implementation of the given factory interface: each abstract method returns a {@link Problem} whose code is
     * the interface and method, whose arguments are the call's arguments and whose severity is the method's
     * {@link SeverityLevel}, or error.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Class<T> factoryInterface) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return factoryInterface.getName() + " problems";
                }
            }
            return fromMethod(factoryInterface, method, args);
        };
        return (T) Proxy.newProxyInstance(factoryInterface.getClassLoader(), new Class<?>[] {factoryInterface}, handler);
    }

    private static Problem fromMethod(Class<?> factory, Method method, Object[] args) {
        SeverityLevel level = method.getAnnotation(SeverityLevel.class);
        Problem.Severity severity = level == null ? Problem.Severity.ERROR : level.value();
        List<Object> arguments = args == null ? Collections.emptyList() : Arrays.asList(args);
        return new Problem(severity, new FactoryCode(factory, method.getName()), arguments, Collections.emptyList());
    }

    public static Problem foundWith(Object thing, Problem... children) {
        return foundWith(thing, Arrays.asList(children));
    }

    public static Problem foundWith(Object thing, List<Problem> children) {
        return new Problem(Problem.max(children), String.format("Problems found with %s", thing))
                .withChildren(children);
    }

    public static Problem foundWith(Class<?> kind, Object id, Problem... children) {
        List<Problem> list = Arrays.asList(children);
        return new Problem(Problem.max(list), String.format("Problems found with %s '%s'", kindName(kind), id))
                .withChildren(list);
    }

    /**
     * The words of a class's name, for messages: {@code IdentifiedSubpipeline} is "identified subpipeline".
     */
    public static String kindName(Class<?> kind) {
        return kind.getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase();
    }

    /**
     * An error for an unexpected exception, keeping the exception; the problem of an exception that carries one.
     */
    public static Problem caught(Throwable cause) {
        if (cause instanceof TelberoException && ((TelberoException) cause).getProblem() != null) {
            return ((TelberoException) cause).getProblem();
        }
        String message = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
        return Problem.caught(cause, message);
    }

    public static Problem toSingleProblem(List<Problem> problems) {
        if (problems.size() == 1) {
            return problems.get(0);
        }
        return Problem.composite(problems, "%d problems", problems.size());
    }

    public static boolean isError(Problem problem) {
        return problem.isError();
    }
}
