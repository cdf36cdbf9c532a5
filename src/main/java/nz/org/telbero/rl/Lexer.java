/*
 * Turns source text into a token list in one left-to-right pass. `tokenize` makes a fresh Lexer
 * for each call, because `run` and the read helpers share the `pos`, `line` and `lineStart`
 * cursor. Each helper leaves `pos` just past what it consumed, so the main loop resumes from
 * there. Token locations are 1-based line and column, and a bad character or an unclosed quote
 * stops the pass with a `LexerException` built from `ExpressionProblems`.
 */
package nz.org.telbero.rl;

import java.util.ArrayList;
import java.util.List;

import nz.org.telbero.dsl.LexerException;
import nz.org.telbero.dsl.SourceLocation;
import nz.org.telbero.dsl.Token;
import nz.org.telbero.rl.ast.ExpressionProblems;

/**
 * Splits source text into the tokens of {@link TokenTypes}.  Line ends become {@link TokenTypes#NEWLINE} tokens (one
 * per run of blank lines), other white space separates tokens, and the list ends with an {@link TokenTypes#EOF}.
 */
public class Lexer {

    /**
     * Source text as given; nothing is skipped or normalised before lexing.
     */
    private final String source;
    private final List<Token> tokens = new ArrayList<>();
    /**
     * Index of the next unread character of `source`.
     */
    private int pos = 0;
    /**
     * 1-based number of the current line, counted by newlines in the source and inside quoted
     * literals.
     */
    private int line = 1;
    /**
     * Index of the first character of the current line; a column is `pos - lineStart + 1`.
     */
    private int lineStart = 0;

    /**
     * Private because the cursor fields are never reset, so an instance serves a single `tokenize`
     * call.
     */
    private Lexer(String source) {
        this.source = source;
    }

    public static List<Token> tokenize(String source) throws LexerException {
        return new Lexer(source).run();
    }

    private List<Token> run() {
        while (pos < source.length()) {
            char c = source.charAt(pos);
            // The location is taken before anything is consumed, so a token points at its first
            // character; e.g. `pos` 24 on a line starting at 20 gives column 5.
            SourceLocation location = new SourceLocation(line, pos - lineStart + 1);
            int start = pos;
            if (c == '\n') {
                // No `NEWLINE` at the very start, and none straight after another. So leading
                // blank lines give nothing, and `a\n\n  \nb` gives one `NEWLINE` between `a` and
                // `b`, since the spaces make no token.
                if (!tokens.isEmpty() && !tokens.get(tokens.size() - 1).is(TokenTypes.NEWLINE)) {
                    tokens.add(new Token(TokenTypes.NEWLINE, "\n", "\n", location));
                }
                pos++;
                line++;
                // Set after the increment, so it points at the first character of the next line.
                lineStart = pos;
            } else if (Character.isWhitespace(c)) {
                pos++;
            } else if (Character.isLetter(c) || c == '_') {
                // Keyword lookup is exact and case sensitive, so `True` becomes an `IDENTIFIER`
                // while `true` becomes `TRUE`.
                String word = readWhile(start, ch -> Character.isLetterOrDigit(ch) || ch == '_');
                TokenTypes keyword = TokenTypes.keyword(word);
                tokens.add(new Token(keyword == null ? TokenTypes.IDENTIFIER : keyword, word, word, location));
            } else if (Character.isDigit(c)) {
                // Numbers are unsigned here; a leading minus is lexed as its own `MINUS` token.
                tokens.add(readNumber(start, location));
            } else if (c == '\'' || c == '"') {
                // `readQuoted` leaves `pos` past the closing quote. So the value is unescaped,
                // while the token's text below is the raw literal with its quotes. Single quotes
                // give `TEXT`, and double quotes give a quoted `IDENTIFIER`.
                String value = readQuoted(c, location);
                tokens.add(new Token(c == '\'' ? TokenTypes.TEXT : TokenTypes.IDENTIFIER, value,
                        source.substring(start, pos), location));
            } else if (c == '$') {
                // The name is read from just after the `$`, and the token keeps only the name as
                // its value. A `$` not followed by a letter, digit or underscore is reported at
                // the `$`.
                pos++;
                String name = readWhile(pos, ch -> Character.isLetterOrDigit(ch) || ch == '_');
                if (name.isEmpty()) {
                    throw new LexerException(ExpressionProblems.get().unexpectedCharacter("$", location));
                }
                tokens.add(new Token(TokenTypes.PARAMETER, name, "$" + name, location));
            } else {
                // The fallback for every other character: `readSymbol` either advances `pos` over
                // a symbol or returns null, which is reported as an unexpected character.
                TokenTypes symbol = readSymbol();
                if (symbol == null) {
                    throw new LexerException(ExpressionProblems.get().unexpectedCharacter(String.valueOf(c), location));
                }
                tokens.add(new Token(symbol, symbol.symbol, symbol.symbol, location));
            }
        }
        tokens.add(new Token(TokenTypes.EOF, "", "", new SourceLocation(line, pos - lineStart + 1)));
        return tokens;
    }

    private interface CharTest {
        boolean test(char c);
    }

    /**
     * Moves `pos` to `start` first, so callers can pass `pos + 1` to skip a character. Returns the
     * consumed text, which is empty when the first character fails the test.
     */
    private String readWhile(int start, CharTest test) {
        pos = start;
        while (pos < source.length() && test.test(source.charAt(pos))) {
            pos++;
        }
        return source.substring(start, pos);
    }

    /**
     * Digits, then optionally a fraction (a dot followed by digits) and an exponent.
     */
    private Token readNumber(int start, SourceLocation location) {
        readWhile(start, Character::isDigit);
        boolean floating = false;
        // A dot counts only when a digit follows it, so `1.x` lexes as `INTEGER 1`, `DOT`,
        // `IDENTIFIER x`.
        if (pos + 1 < source.length() && source.charAt(pos) == '.' && Character.isDigit(source.charAt(pos + 1))) {
            floating = true;
            readWhile(pos + 1, Character::isDigit);
        }
        // The exponent is taken only when digits follow `e`, `e+` or `e-`. Otherwise `pos` stays
        // before the `e`, so `2e` gives `INTEGER 2` and then `IDENTIFIER e`, while `1e5` gives one
        // `FLOAT`.
        if (pos < source.length() && (source.charAt(pos) == 'e' || source.charAt(pos) == 'E')) {
            int exponent = pos + 1;
            if (exponent < source.length() && (source.charAt(exponent) == '+' || source.charAt(exponent) == '-')) {
                exponent++;
            }
            if (exponent < source.length() && Character.isDigit(source.charAt(exponent))) {
                floating = true;
                readWhile(exponent, Character::isDigit);
            }
        }
        String text = source.substring(start, pos);
        return new Token(floating ? TokenTypes.FLOAT : TokenTypes.INTEGER, text, text, location);
    }

    /**
     * Text up to the closing quote, where a backslash takes the next character as it is.
     */
    private String readQuoted(char quote, SourceLocation location) {
        StringBuilder value = new StringBuilder();
        // Skips the opening quote.
        pos++;
        while (pos < source.length()) {
            char c = source.charAt(pos++);
            if (c == quote) {
                return value.toString();
            }
            // A backslash as the last character of the source is appended as itself; the loop then
            // ends and an unterminated quote is reported.
            if (c == '\\' && pos < source.length()) {
                c = source.charAt(pos++);
            }
            // Newlines inside a literal still advance the line count, so later tokens get correct
            // locations; the literal's own token keeps its starting location.
            if (c == '\n') {
                line++;
                lineStart = pos;
            }
            value.append(c);
        }
        // Reported at the opening quote, since the source ran out before a closing one.
        throw new LexerException(ExpressionProblems.get().unterminatedQuote(String.valueOf(quote), location));
    }

    /**
     * The longest symbol at the current position, or null.
     */
    private TokenTypes readSymbol() {
        TokenTypes found = null;
        // Keywords are skipped here because words are handled by the letter branch of `run`. The
        // strict length test keeps the longest match, so `>=` wins over `>`.
        for (TokenTypes type : TokenTypes.values()) {
            if (type.symbol != null && !type.isKeyword() && source.startsWith(type.symbol, pos)
                    && (found == null || type.symbol.length() > found.symbol.length())) {
                found = type;
            }
        }
        if (found != null) {
            // `pos` moves only on a match, leaving it on the bad character for `run` to report.
            pos += found.symbol.length();
        }
        return found;
    }
}
