package nz.org.telbero.rl;

import java.util.regex.Pattern;

import nz.org.telbero.dsl.SourceLocation;
import nz.org.telbero.dsl.Token;
import nz.org.telbero.dsl.TokenType;

/**
 * The kinds of token of the language, with the quoting rules of its text and identifiers.  Keywords are lower case;
 * an identifier that is a keyword, or holds anything but letters, digits and underscores, is written in double quotes.
 */
public enum TokenTypes implements TokenType {

    IDENTIFIER(null),
    PARAMETER(null),
    TEXT(null),
    INTEGER(null),
    FLOAT(null),
    TRUE("true"),
    FALSE("false"),
    NULL("null"),
    AS("as"),
    AND("and"),
    OR("or"),
    NOT("not"),
    ARROW("->"),
    LPAREN("("),
    RPAREN(")"),
    LBRACKET("["),
    RBRACKET("]"),
    LBRACE("{"),
    RBRACE("}"),
    COMMA(","),
    COLON(":"),
    DOT("."),
    PLUS("+"),
    MINUS("-"),
    STAR("*"),
    SLASH("/"),
    EQ("="),
    NE("!="),
    LT("<"),
    LE("<="),
    GT(">"),
    GE(">="),
    NEWLINE(null),
    EOF(null);

    private static final Pattern BARE_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * The fixed text of a keyword or symbol; null for kinds whose text varies.
     */
    public final String symbol;

    TokenTypes(String symbol) {
        this.symbol = symbol;
    }

    public boolean isKeyword() {
        return symbol != null && Character.isLetter(symbol.charAt(0));
    }

    /**
     * The keyword kind written as the given word, or null.
     */
    public static TokenTypes keyword(String word) {
        for (TokenTypes type : values()) {
            if (type.isKeyword() && type.symbol.equals(word)) {
                return type;
            }
        }
        return null;
    }

    /**
     * A token for the given identifier, written quoted when it needs to be.
     */
    public static Token identToken(String identifier) {
        return new Token(IDENTIFIER, identifier, quoteIdent(identifier), SourceLocation.UNKNOWN);
    }

    /**
     * The identifier as source text: as it is when it is a bare identifier, e.g. {@code loss}, otherwise in double
     * quotes, e.g. {@code "loop[2].select"}.
     */
    public static String quoteIdent(String identifier) {
        if (BARE_IDENTIFIER.matcher(identifier).matches() && keyword(identifier) == null) {
            return identifier;
        }
        return quote(identifier, '"');
    }

    /**
     * The text as a text literal, e.g. {@code abc} gives {@code 'abc'} and {@code it's} gives {@code 'it\'s'}.
     */
    public static String quoteText(String text) {
        return quote(text, '\'');
    }

    /**
     * As {@link #quoteText(String)}, leaving text that is already in single quotes as it is.
     */
    public static String quoteTextIfNeeded(String text) {
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text;
        }
        return quoteText(text);
    }

    private static String quote(String value, char quote) {
        StringBuilder builder = new StringBuilder().append(quote);
        for (char c : value.toCharArray()) {
            if (c == quote || c == '\\') {
                builder.append('\\');
            }
            builder.append(c);
        }
        return builder.append(quote).toString();
    }
}
