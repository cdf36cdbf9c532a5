/*
 * Turns the token list of classifier function text into an AST.FunctionDecl by recursive descent,
 * with every method sharing one cursor, next. Only expect and the two closing-brace steps move the
 * cursor forward. function reads top-level words until EOF and hands each to metadata, a struct
 * type, a results block or a filter. structType, filter and results call one another for nested
 * braces, and each leaves next just past its own closing brace. Because of that, the calls must
 * run in token order. Each error is a ParseException built by unexpected.
 */
package nz.org.telbero.defaults.classifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import nz.org.telbero.dsl.ParseException;
import nz.org.telbero.dsl.Token;
import nz.org.telbero.rl.ast.ExpressionProblems;

/**
 * Parses the tokens of classifier function text (see {@link Lexer}) into an {@link AST.FunctionDecl}.
 */
public class Parser {

    /**
     * The loops stop only at an EOF token or a closing brace, so the list must end with an EOF
     * token; otherwise get runs past its end.
     */
    private final List<Token> tokens;
    /**
     * Index of the next unread token; it starts at 0 and never goes back.
     */
    private int next;

    Parser(List<Token> tokens) {
        this.tokens = tokens;
    }

    /**
     * @throws nz.org.telbero.dsl.LexerException when a line is not a token
     * @throws ParseException when the tokens are not a function
     */
    public static AST.FunctionDecl parse(String source) {
        return new Parser(Lexer.tokens(source)).function();
    }

    AST.FunctionDecl function() {
        // get(0) needs at least one token, which the EOF token provides. The first token also
        // stands for the position of the declaration and of its default, empty argument types.
        Token start = tokens.get(0);
        // A repeated id, description or category overwrites the earlier one, so the last one wins;
        // repeated pre, default or post blocks and a repeated argument-types or return-type also
        // keep the last.
        Map<String, AST.Metadata> metadata = new HashMap<>();
        AST.StructType argumentTypes = new AST.StructType(start, List.of());
        Optional<AST.TypeDecl> returnType = Optional.empty();
        Map<String, AST.ExpressionDecl> blocks = new HashMap<>();
        List<AST.Filter> body = new ArrayList<>();
        while (!tokens.get(next).is(TokenTypes.EOF)) {
            Token word = expect(TokenTypes.IDENTIFIER,
                    "id, description, category, argument-types, return-type, pre, filter, default or post");
            switch (word.value) {
                case "id", "description", "category" ->
                        metadata.put(word.value, new AST.Metadata(word, expect(TokenTypes.EXPRESSION, "a value")));
                case "argument-types" -> argumentTypes = structType(word);
                // A brace after return-type makes a struct type; otherwise the rest of the line is
                // read as a simple type expression.
                case "return-type" -> returnType = Optional.of(tokens.get(next).is(TokenTypes.LBRACE) ? structType(word)
                        : new AST.SimpleType(word, expect(TokenTypes.EXPRESSION, "a type")));
                // The filter list passed here is thrown away: name is not "filter", so a key named
                // filter inside these blocks is read as an ordinary result.
                case "pre", "default", "post" -> blocks.put(word.value, results(word, new ArrayList<>()));
                case "filter" -> body.add(filter(word));
                // Any other word is rejected, naming the word found.
                default -> throw unexpected(word, "id, description, category, argument-types, return-type, pre, filter, "
                        + "default or post");
            }
        }
        // Sections that never appeared become empty Optionals, and the filters keep their source
        // order.
        return new AST.FunctionDecl(start, Optional.ofNullable(metadata.get("id")),
                Optional.ofNullable(metadata.get("description")), Optional.ofNullable(metadata.get("category")),
                argumentTypes, returnType, Optional.ofNullable(blocks.get("pre")), body,
                Optional.ofNullable(blocks.get("default")), Optional.ofNullable(blocks.get("post")));
    }

    /**
     * {@code name {} then members {@code key: type} or nested {@code key {...}}, then {@code }}.
     */
    private AST.StructType structType(Token name) {
        expect(TokenTypes.LBRACE, "'{'");
        List<AST.TypeDecl> members = new ArrayList<>();
        // EOF inside the braces fails on the identifier check below and is reported as "the end".
        while (!tokens.get(next).is(TokenTypes.RBRACE)) {
            Token key = expect(TokenTypes.IDENTIFIER, "a member or '}'");
            members.add(tokens.get(next).is(TokenTypes.LBRACE) ? structType(key)
                    : new AST.SimpleType(key, expect(TokenTypes.EXPRESSION, "a type")));
        }
        // Steps past the closing brace that stopped the loop.
        next++;
        return new AST.StructType(name, members);
    }

    /**
     * {@code filter condition {}, then results {@code key: expression} and nested filters, then {@code }}.
     */
    private AST.Filter filter(Token word) {
        Token condition = expect(TokenTypes.EXPRESSION, "a condition");
        List<AST.Filter> children = new ArrayList<>();
        // Since word is "filter", results puts any nested filters into children rather than into
        // the members.
        AST.StructExpression results = results(word, children);
        // A filter with no results of its own gets an empty Optional; for example, filter x
        // {filter y {a: 1}} has one child and no results.
        return new AST.Filter(word, condition, children,
                results.members.isEmpty() ? Optional.empty() : Optional.of(results));
    }

    /**
     * {@code {}, then results {@code key: expression}, and nested filters where they are taken, then {@code }}.
     */
    private AST.StructExpression results(Token name, List<AST.Filter> filters) {
        expect(TokenTypes.LBRACE, "'{'");
        List<AST.ExpressionDecl> members = new ArrayList<>();
        while (!tokens.get(next).is(TokenTypes.RBRACE)) {
            Token key = expect(TokenTypes.IDENTIFIER, "a result or '}'");
            // A filter nests only inside a filter: both the key and the enclosing block's name
            // must be "filter".
            if (key.value.equals("filter") && name.value.equals("filter")) {
                filters.add(filter(key));
            } else {
                members.add(new AST.SimpleExpression(key, expect(TokenTypes.EXPRESSION, "': expression'")));
            }
        }
        next++;
        return new AST.StructExpression(name, members);
    }

    /**
     * Consumes one token when it has the given type; otherwise it throws and leaves next where it
     * was.
     */
    private Token expect(TokenTypes type, String expected) {
        Token token = tokens.get(next);
        if (!token.is(type)) {
            throw unexpected(token, expected);
        }
        next++;
        return token;
    }

    private ParseException unexpected(Token found, String expected) {
        return new ParseException(ExpressionProblems.get().unexpectedToken(
                found.is(TokenTypes.EOF) ? "the end" : found.rawValue(), found.lineno, expected));
    }
}
