package nz.org.telbero.rl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import nz.org.telbero.dsl.LexerException;
import nz.org.telbero.dsl.ParseException;
import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.resource.Resource;
import nz.org.telbero.pipeline.PipelineMetadata;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.BinaryOperation;
import nz.org.telbero.rl.ast.Constant;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.ExpressionProblems;
import nz.org.telbero.rl.ast.FunctionCall;
import nz.org.telbero.rl.ast.InputChain;
import nz.org.telbero.rl.ast.Lambda;
import nz.org.telbero.rl.ast.ListDeclaration;
import nz.org.telbero.rl.ast.ParameterToken;
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.rl.ast.PropertyAccess;
import nz.org.telbero.rl.ast.StepChain;
import nz.org.telbero.rl.ast.StepDeclaration;
import nz.org.telbero.rl.ast.StepDefinition;
import nz.org.telbero.rl.ast.StepReference;
import nz.org.telbero.rl.ast.StructDeclaration;
import nz.org.telbero.rl.ast.UnaryOperation;

/**
 * Parses the text of the language into expressions, by recursive descent over the tokens of the {@link Lexer}.
 * From the loosest binding to the tightest:
 * <pre>
 * expression := lambda | or
 * lambda     := IDENT '->' expression | '(' [IDENT {',' IDENT}] ')' '->' expression
 *               | IDENT {',' IDENT} '->' expression      (only as the whole text)
 * or         := and {'or' and}
 * and        := not {'and' not}
 * not        := 'not' not | comparison
 * comparison := additive {('=' | '!=' | '&lt;' | '&lt;=' | '&gt;' | '&gt;=') additive}
 * additive   := term {('+' | '-') term}
 * term       := unary {('*' | '/') unary}
 * unary      := '-' unary | postfix
 * postfix    := primary {'.' IDENT}
 * primary    := INTEGER | FLOAT | TEXT | 'true' | 'false' | 'null' | PARAMETER | '(' expression ')'
 *               | '[' [expression {',' expression}] ']' | '{' [member {',' member}] '}'
 *               | IDENT '(' [argument {',' argument}] ')' | IDENT
 * member     := IDENT ':' expression | expression ['as' IDENT]
 * argument   := [IDENT ':'] expression
 * </pre>
 * IDENT is a bare or double-quoted identifier.  Line ends are white space within an expression.  Subclasses parse
 * more of the language from the same tokens.
 * <p>
 * Pipelines are chains of steps, one chain per line (a line may go on after a {@code ->}):
 * <pre>
 * pipeline   := [chain {NEWLINE chain}]
 * chain      := step {'->' step}
 * step       := IDENT '(' [stepArg {',' stepArg}] ')' ['.' IDENT] ['as' IDENT]    a step definition
 *               | IDENT ['.' IDENT]                                           a reference to a step, or to its named input
 * stepArg    := [IDENT ':'] (chain | expression)
 * </pre>
 * An argument is a chain (an {@link InputChain}) when it starts with a reference followed by {@code ->}, or with a
 * step definition followed by {@code ->} or {@code as}.
 */
public class ExpressionParser {

    public static final ExpressionParser INSTANCE = new ExpressionParser();

    public ExpressionParser() {
    }

    /**
     * Parses the whole text as one expression.
     *
     * @throws LexerException if the text holds something that is not a token
     * @throws ParseException if the tokens are not an expression
     */
    public static Expression parseString(String source) {
        return INSTANCE.parse(source);
    }

    /**
     * Parses the whole text as one expression.
     *
     * @throws LexerException if the text holds something that is not a token
     * @throws ParseException if the tokens are not an expression
     */
    public Expression parse(String source) {
        TokenCursor cursor = new TokenCursor(Lexer.tokenize(source));
        Expression expression = parseExpression(cursor, true);
        cursor.expect(TokenTypes.EOF, "the end");
        return expression;
    }

    /**
     * The tokens being parsed and the position reached.
     */
    protected static class TokenCursor {

        private final List<Token> tokens;
        private int position = 0;

        public TokenCursor(List<Token> tokens) {
            this.tokens = tokens;
        }

        /**
         * The token at the given distance ahead, passing over line ends.
         */
        public Token peek(int ahead) {
            return tokens.get(indexAhead(ahead));
        }

        public Token peek() {
            return peek(0);
        }

        private int indexAhead(int ahead) {
            int seen = 0;
            for (int index = position; ; index++) {
                Token token = tokens.get(index);
                if (token.is(TokenTypes.EOF) || !token.is(TokenTypes.NEWLINE) && seen++ == ahead) {
                    return index;
                }
            }
        }

        /**
         * The next token, line ends included.
         */
        public Token peekRaw() {
            return tokens.get(position);
        }

        public boolean isNext(TokenTypes type) {
            return peek().is(type);
        }

        public Token next() {
            int index = indexAhead(0);
            Token token = tokens.get(index);
            position = token.is(TokenTypes.EOF) ? index : index + 1;
            return token;
        }

        /**
         * Takes the next token if it is of the given type.
         */
        public Optional<Token> accept(TokenTypes type) {
            return isNext(type) ? Optional.of(next()) : Optional.empty();
        }

        /**
         * Takes the next token, which must be of the given type.
         *
         * @param expected what was expected, for the problem when something else is found
         */
        public Token expect(TokenTypes type, String expected) {
            if (!isNext(type)) {
                throw unexpected(expected);
            }
            return next();
        }

        public ParseException unexpected(String expected) {
            Token found = peek();
            return new ParseException(ExpressionProblems.get().unexpectedToken(
                    found.is(TokenTypes.EOF) ? "the end" : found.rawValue(), found.lineno, expected));
        }
    }

    /**
     * An expression, a lambda included.  Only where the expression is the whole text may a lambda with several
     * arguments leave out the parentheses around them.
     */
    protected Expression parseExpression(TokenCursor cursor, boolean wholeText) {
        int arguments = lambdaArguments(cursor, wholeText);
        if (arguments >= 0) {
            return parseLambda(cursor, arguments);
        }
        return parseBinary(cursor, Expression.OR);
    }

    /**
     * The number of arguments of the lambda that starts at the cursor, or -1 when none does.
     */
    private int lambdaArguments(TokenCursor cursor, boolean wholeText) {
        boolean parenthesised = cursor.peek().is(TokenTypes.LPAREN);
        int ahead = parenthesised ? 1 : 0;
        int count = 0;
        if (parenthesised && cursor.peek(ahead).is(TokenTypes.RPAREN)) {
            return cursor.peek(ahead + 1).is(TokenTypes.ARROW) ? 0 : -1;
        }
        while (cursor.peek(ahead).is(TokenTypes.IDENTIFIER)) {
            count++;
            Token after = cursor.peek(ahead + 1);
            if (parenthesised && after.is(TokenTypes.RPAREN)) {
                return cursor.peek(ahead + 2).is(TokenTypes.ARROW) ? count : -1;
            }
            if (!parenthesised && after.is(TokenTypes.ARROW)) {
                return count == 1 || wholeText ? count : -1;
            }
            if (!after.is(TokenTypes.COMMA)) {
                return -1;
            }
            ahead += 2;
        }
        return -1;
    }

    private Lambda parseLambda(TokenCursor cursor, int argumentCount) {
        Token start = cursor.peek();
        boolean parenthesised = cursor.accept(TokenTypes.LPAREN).isPresent();
        List<Token> arguments = new ArrayList<>();
        for (int i = 0; i < argumentCount; i++) {
            if (i > 0) {
                cursor.expect(TokenTypes.COMMA, "','");
            }
            arguments.add(cursor.expect(TokenTypes.IDENTIFIER, "an argument name"));
        }
        if (parenthesised) {
            cursor.expect(TokenTypes.RPAREN, "')'");
        }
        cursor.expect(TokenTypes.ARROW, "'->'");
        return new Lambda(start, arguments, parseExpression(cursor, false));
    }

    /**
     * Binary operators of the given precedence and tighter, grouped to the left.
     */
    private Expression parseBinary(TokenCursor cursor, int precedence) {
        if (precedence == Expression.NOT) {
            Optional<Token> not = cursor.accept(TokenTypes.NOT);
            if (not.isPresent()) {
                return new UnaryOperation(not.get(), parseBinary(cursor, Expression.NOT));
            }
            return parseBinary(cursor, Expression.COMPARISON);
        }
        if (precedence == Expression.UNARY) {
            return parseUnary(cursor);
        }
        Expression lhs = parseBinary(cursor, precedence + 1);
        while (BinaryOperation.precedenceOf(cursor.peek().type) == precedence) {
            Token operator = cursor.next();
            lhs = new BinaryOperation(lhs, operator, parseBinary(cursor, precedence + 1));
        }
        return lhs;
    }

    /**
     * A minus before a number is part of the number.
     */
    private Expression parseUnary(TokenCursor cursor) {
        Optional<Token> minus = cursor.accept(TokenTypes.MINUS);
        if (minus.isEmpty()) {
            return parsePostfix(cursor);
        }
        Token next = cursor.peek();
        if (next.is(TokenTypes.INTEGER) || next.is(TokenTypes.FLOAT)) {
            cursor.next();
            return new Constant(new Token(next.type, "-" + next.getValue(), "-" + next.rawValue(), minus.get().lineno));
        }
        return new UnaryOperation(minus.get(), parseUnary(cursor));
    }

    private Expression parsePostfix(TokenCursor cursor) {
        Expression expression = parsePrimary(cursor);
        if (cursor.isNext(TokenTypes.DOT)) {
            List<Token> identifiers = new ArrayList<>();
            while (cursor.accept(TokenTypes.DOT).isPresent()) {
                identifiers.add(cursor.expect(TokenTypes.IDENTIFIER, "a member name"));
            }
            if (expression instanceof PropertyAccess pa && pa.getReceiver().isEmpty()) {
                List<Token> path = new ArrayList<>(pa.getIdentifiers());
                path.addAll(identifiers);
                return new PropertyAccess(Optional.empty(), path);
            }
            return new PropertyAccess(Optional.of(expression), identifiers);
        }
        return expression;
    }

    protected Expression parsePrimary(TokenCursor cursor) {
        Token token = cursor.peek();
        switch ((TokenTypes) token.type) {
            case INTEGER:
            case FLOAT:
            case TEXT:
            case TRUE:
            case FALSE:
            case NULL:
                return new Constant(cursor.next());
            case PARAMETER:
                return new ParameterToken(cursor.next());
            case LPAREN:
                cursor.next();
                Expression inner = parseExpression(cursor, false);
                cursor.expect(TokenTypes.RPAREN, "')'");
                return inner;
            case LBRACKET:
                return parseList(cursor);
            case LBRACE:
                return parseStruct(cursor);
            case IDENTIFIER:
                if (cursor.peek(1).is(TokenTypes.LPAREN)) {
                    return parseFunctionCall(cursor);
                }
                return new PropertyAccess(Optional.empty(), List.of(cursor.next()));
            default:
                throw cursor.unexpected("an expression");
        }
    }

    protected FunctionCall parseFunctionCall(TokenCursor cursor) {
        Token identifier = cursor.expect(TokenTypes.IDENTIFIER, "a function name");
        cursor.expect(TokenTypes.LPAREN, "'('");
        List<FunctionCall.Argument> arguments = new ArrayList<>();
        if (!cursor.isNext(TokenTypes.RPAREN)) {
            do {
                Optional<Token> keyword = Optional.empty();
                if (cursor.isNext(TokenTypes.IDENTIFIER) && cursor.peek(1).is(TokenTypes.COLON)) {
                    keyword = Optional.of(cursor.next());
                    cursor.next();
                }
                arguments.add(new FunctionCall.Argument(keyword, parseExpression(cursor, false)));
            } while (cursor.accept(TokenTypes.COMMA).isPresent());
        }
        Token closing = cursor.expect(TokenTypes.RPAREN, "',' or ')'");
        return new FunctionCall(identifier, arguments, closing);
    }

    private ListDeclaration parseList(TokenCursor cursor) {
        Token open = cursor.expect(TokenTypes.LBRACKET, "'['");
        List<Expression> elements = new ArrayList<>();
        if (!cursor.isNext(TokenTypes.RBRACKET)) {
            do {
                elements.add(parseExpression(cursor, false));
            } while (cursor.accept(TokenTypes.COMMA).isPresent());
        }
        Token close = cursor.expect(TokenTypes.RBRACKET, "',' or ']'");
        return new ListDeclaration(open, elements, close);
    }

    private StructDeclaration parseStruct(TokenCursor cursor) {
        Token open = cursor.expect(TokenTypes.LBRACE, "'{'");
        List<StructDeclaration.Member> members = new ArrayList<>();
        if (!cursor.isNext(TokenTypes.RBRACE)) {
            do {
                if (cursor.isNext(TokenTypes.IDENTIFIER) && cursor.peek(1).is(TokenTypes.COLON)) {
                    Token name = cursor.next();
                    cursor.next();
                    members.add(new StructDeclaration.Member(Optional.of(name), parseExpression(cursor, false)));
                } else {
                    Expression expression = parseExpression(cursor, false);
                    Optional<Token> name = Optional.empty();
                    if (cursor.accept(TokenTypes.AS).isPresent()) {
                        name = Optional.of(cursor.expect(TokenTypes.IDENTIFIER, "a member name"));
                    }
                    members.add(new StructDeclaration.Member(name, expression));
                }
            } while (cursor.accept(TokenTypes.COMMA).isPresent());
        }
        Token close = cursor.expect(TokenTypes.RBRACE, "',' or '}'");
        return new StructDeclaration(open, members, close);
    }

    /**
     * Parses the resource's text as a pipeline, whose steps may use parameters ({@code $name}).
     *
     * @return the pipeline, or the problem with its text
     */
    public static ResultOrProblems<PipelineDeclaration> parseParameterizedPipeline(Resource resource) {
        return INSTANCE.parsePipeline(resource);
    }

    /**
     * Parses the resource's text as a pipeline, with the resource's location as the pipeline's.
     *
     * @return the pipeline, or the problem with its text
     */
    public ResultOrProblems<PipelineDeclaration> parsePipeline(Resource resource) {
        try {
            TokenCursor cursor = new TokenCursor(Lexer.tokenize(resource.getContentAsString()));
            List<StepChain> chains = new ArrayList<>();
            while (!cursor.isNext(TokenTypes.EOF)) {
                chains.add(parseChain(cursor));
                if (!cursor.peekRaw().is(TokenTypes.NEWLINE) && !cursor.isNext(TokenTypes.EOF)) {
                    throw cursor.unexpected("'->' or the end of the line");
                }
            }
            return ResultOrProblems.of(new PipelineDeclaration(chains, new PipelineMetadata(resource.getLocation())));
        } catch (LexerException | ParseException e) {
            return ResultOrProblems.failed(Problems.foundWith(resource.getLocation(), e.getProblem()));
        }
    }

    protected StepChain parseChain(TokenCursor cursor) {
        List<StepDeclaration> steps = new ArrayList<>();
        List<Token> links = new ArrayList<>();
        steps.add(parseStep(cursor));
        while (cursor.isNext(TokenTypes.ARROW)) {
            links.add(cursor.next());
            steps.add(parseStep(cursor));
        }
        return new StepChain(steps, links);
    }

    private StepDeclaration parseStep(TokenCursor cursor) {
        Token identifier = cursor.expect(TokenTypes.IDENTIFIER, "a step");
        if (!cursor.isNext(TokenTypes.LPAREN)) {
            Optional<Token> namedInput = cursor.accept(TokenTypes.DOT).isPresent()
                    ? Optional.of(cursor.expect(TokenTypes.IDENTIFIER, "an input name")) : Optional.empty();
            return new StepReference(identifier, namedInput);
        }
        cursor.next();
        List<FunctionCall.Argument> arguments = new ArrayList<>();
        if (!cursor.isNext(TokenTypes.RPAREN)) {
            do {
                Optional<Token> keyword = Optional.empty();
                if (cursor.isNext(TokenTypes.IDENTIFIER) && cursor.peek(1).is(TokenTypes.COLON)) {
                    keyword = Optional.of(cursor.next());
                    cursor.next();
                }
                Expression value = startsChain(cursor) ? new InputChain(parseChain(cursor)) : parseExpression(cursor, false);
                arguments.add(new FunctionCall.Argument(keyword, value));
            } while (cursor.accept(TokenTypes.COMMA).isPresent());
        }
        Token closing = cursor.expect(TokenTypes.RPAREN, "',' or ')'");
        Optional<Token> namedInput = cursor.accept(TokenTypes.DOT).isPresent()
                ? Optional.of(cursor.expect(TokenTypes.IDENTIFIER, "an input name")) : Optional.empty();
        Optional<Token> name = cursor.accept(TokenTypes.AS).isPresent()
                ? Optional.of(cursor.expect(TokenTypes.IDENTIFIER, "a step name")) : Optional.empty();
        return new StepDefinition(new FunctionCall(identifier, arguments, closing), name, namedInput);
    }

    /**
     * Whether a chain starts at the cursor: a reference followed by '->', or a call followed by '->' or 'as'.
     */
    private boolean startsChain(TokenCursor cursor) {
        if (!cursor.isNext(TokenTypes.IDENTIFIER)) {
            return false;
        }
        int ahead = 1;
        if (cursor.peek(ahead).is(TokenTypes.LPAREN)) {
            for (int depth = 0; ; ahead++) {
                Token token = cursor.peek(ahead);
                if (token.is(TokenTypes.EOF)) {
                    return false;
                }
                depth += token.is(TokenTypes.LPAREN) ? 1 : token.is(TokenTypes.RPAREN) ? -1 : 0;
                if (depth == 0) {
                    return cursor.peek(ahead + 1).is(TokenTypes.ARROW) || cursor.peek(ahead + 1).is(TokenTypes.AS);
                }
            }
        }
        if (cursor.peek(ahead).is(TokenTypes.DOT) && cursor.peek(ahead + 1).is(TokenTypes.IDENTIFIER)) {
            ahead += 2;
        }
        return cursor.peek(ahead).is(TokenTypes.ARROW);
    }
}
