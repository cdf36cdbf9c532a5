package nz.org.telbero.problem;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Something that went wrong (or is worth telling a user about), with a severity, an optional code and arguments
 * that a message bundle turns into text, and child problems that give the detail.
 */
@EqualsAndHashCode
public class Problem {

    public enum Severity {
        INFO, WARNING, ERROR
    }

    @Getter private final Severity severity;
    private final String message;
    @Getter private final ProblemCode code;
    @Getter private final List<Object> arguments;
    @Getter private final List<Problem> children;

    /**
     * The exception that caused this problem, if any.  Not part of the problem's identity.
     */
    @EqualsAndHashCode.Exclude
    public final Throwable error;

    public Problem(Severity severity, String message) {
        this(severity, message, null, Collections.emptyList(), Collections.emptyList(), null);
    }

    public Problem(Severity severity, ProblemCode code, List<Object> arguments, List<Problem> children) {
        this(severity, null, code, arguments, children, null);
    }

    private Problem(Severity severity, String message, ProblemCode code, List<Object> arguments,
            List<Problem> children, Throwable error) {
        this.severity = severity;
        this.message = message;
        this.code = code;
        this.arguments = arguments;
        this.children = children;
        this.error = error;
    }

    public static Problem error(String fmt, Object... args) {
        return new Problem(Severity.ERROR, String.format(fmt, args));
    }

    public static Problem error(Throwable cause, String fmt, Object... args) {
        return new Problem(Severity.ERROR, String.format(fmt, args), null, Collections.emptyList(),
                Collections.emptyList(), cause);
    }

    public static Problem error(ProblemCode code, Object... args) {
        return new Problem(Severity.ERROR, code, Arrays.asList(args), Collections.emptyList());
    }

    public static Problem warning(String fmt, Object... args) {
        return new Problem(Severity.WARNING, String.format(fmt, args));
    }

    public static Problem info(String fmt, Object... args) {
        return new Problem(Severity.INFO, String.format(fmt, args));
    }

    /**
     * A parent problem for the given children, as severe as the most severe of them.
     */
    public static Problem composite(List<Problem> children, String fmt, Object... args) {
        return new Problem(max(children), String.format(fmt, args), null, Collections.emptyList(), List.copyOf(children),
                null);
    }

    public static boolean hasErrors(Collection<Problem> problems) {
        return problems.stream().anyMatch(Problem::isError);
    }

    static Severity max(Collection<Problem> problems) {
        return problems.stream().map(Problem::getSeverity).max(Severity::compareTo).orElse(Severity.ERROR);
    }

    static Problem caught(Throwable cause, String message) {
        return new Problem(Severity.ERROR, message, null, Collections.emptyList(), Collections.emptyList(), cause);
    }

    public boolean isError() {
        return severity == Severity.ERROR;
    }

    public Problem withChildren(Problem... newChildren) {
        return withChildren(Arrays.asList(newChildren));
    }

    public Problem withChildren(List<Problem> newChildren) {
        return new Problem(severity, message, code, arguments, List.copyOf(newChildren), error);
    }

    public Problem withSeverity(Severity newSeverity) {
        return new Problem(newSeverity, message, code, arguments, children, error);
    }

    public Throwable getException() {
        return error;
    }

    /**
     * The problem's own text, without its children.  Coded problems are given a plain rendering of their code and
     * arguments here: message bundles give them their proper text (see the engine's messages).
     */
    public String getMessage() {
        if (message != null) {
            return message;
        }
        String name = code.name();
        String words = name.substring(name.lastIndexOf('.') + 1)
                .replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' ').toLowerCase();
        words = Character.toUpperCase(words.charAt(0)) + words.substring(1);
        if (arguments.isEmpty()) {
            return words;
        }
        StringBuilder builder = new StringBuilder(words).append(": ");
        for (int i = 0; i < arguments.size(); i++) {
            builder.append(i == 0 ? "" : ", ").append(arguments.get(i));
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return String.format("%s: %s%s", severity, getMessage(), children.isEmpty() ? "" : " " + children);
    }
}
