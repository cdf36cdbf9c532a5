package nz.org.telbero.defaults.classifier;

import nz.org.telbero.dsl.TokenType;

/**
 * The kinds of token of classifier function text (see {@link Lexer}).
 */
public enum TokenTypes implements TokenType {

    /**
     * A word that starts a line: a key or a block's name, e.g. {@code id}, {@code filter}, {@code class}.
     */
    IDENTIFIER,
    /**
     * The rest of a line after its word: an expression, a type expression or a value, as written.
     */
    EXPRESSION,
    LBRACE,
    RBRACE,
    EOF
}
