package nz.org.telbero.dsl;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A piece of source text: its kind, its value (with quotes and escapes removed) and the text as it was written.
 * Tokens are equal when their kinds and values are, wherever they were written.
 */
@EqualsAndHashCode(of = {"type", "value"})
public class Token {

    public final TokenType type;
    @Getter public final String value;
    private final String raw;

    /**
     * Where the token starts.
     */
    public final SourceLocation lineno;

    public Token(TokenType type, String value, String raw, SourceLocation lineno) {
        this.type = type;
        this.value = value;
        this.raw = raw;
        this.lineno = lineno;
    }

    /**
     * A token made in code, written as its value.
     */
    public static Token token(TokenType type, String value) {
        return new Token(type, value, value, SourceLocation.UNKNOWN);
    }

    /**
     * The text of this token as it was written, e.g. with quotes.
     */
    public String rawValue() {
        return raw;
    }

    public boolean is(TokenType ofType) {
        return type == ofType;
    }

    /**
     * The token as written, and where, when it was read from source: e.g. {@code 'depth' at line 3, column 5}.
     */
    @Override
    public String toString() {
        return lineno == SourceLocation.UNKNOWN ? String.format("%s(%s)", type.name(), raw)
                : String.format("'%s' at %s", raw, lineno);
    }
}
