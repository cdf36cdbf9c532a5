package nz.org.telbero.engine.types;

import java.util.regex.Pattern;

/**
 * How the types write themselves as type expressions: member keys that are not plain identifiers, and text
 * values, are quoted with {@code '} (a quote inside doubled).
 */
final class TypeExpressions {

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private TypeExpressions() {
    }

    static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    static String key(String key) {
        return IDENTIFIER.matcher(key).matches() ? key : quote(key);
    }

    static String literal(Object value) {
        return value instanceof Number || value instanceof Boolean ? value.toString() : quote(value.toString());
    }
}
