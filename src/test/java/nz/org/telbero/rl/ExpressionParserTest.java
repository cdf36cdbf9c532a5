/*
 * Checks the expression-language parser. Most tests go through roundTrip: it parses the source,
 * compares the printed form with the expected canonical text, then parses that text again and
 * requires an equal tree. This checks both the printer and the parser. The tests cover literals,
 * property access, calls with named arguments, struct members, lambdas, operator precedence,
 * parameter tokens found by a visitor, errors with their location, and the quoting helpers in
 * TokenTypes.
 */
package nz.org.telbero.rl;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.instanceOf;
import static org.junit.Assert.assertThrows;

import java.util.List;
import java.util.Optional;

import org.junit.Test;

import nz.org.telbero.dsl.LexerException;
import nz.org.telbero.dsl.ParseException;
import nz.org.telbero.dsl.Token;
import nz.org.telbero.rl.ast.BinaryOperation;
import nz.org.telbero.rl.ast.Constant;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.FunctionCall;
import nz.org.telbero.rl.ast.Lambda;
import nz.org.telbero.rl.ast.MinimalVisitor;
import nz.org.telbero.rl.ast.ParameterToken;
import nz.org.telbero.rl.ast.PropertyAccess;
import nz.org.telbero.rl.ast.StructDeclaration;

public class ExpressionParserTest {

    private Expression parse(String source) {
        return ExpressionParser.parseString(source);
    }

    /**
     * Parses the source, and checks that its source form is as given and parses back to an equal expression.
     */
    private Expression roundTrip(String source, String expectedSource) {
        Expression parsed = parse(source);
        assertThat(parsed.toSource(), equalTo(expectedSource));
        // Parsing the printed text again shows it keeps the meaning as well as matching the
        // expected text.
        assertThat(parse(parsed.toSource()), equalTo(parsed));
        return parsed;
    }

    @Test
    public void literalsAndLists() {
        // Numbers keep their written form, such as 3.5e2, and an escaped quote stays escaped in
        // the printed form.
        roundTrip("[1, -2, 3.5e2, 'it\\'s', true, false, null, []]", "[1, -2, 3.5e2, 'it\\'s', true, false, null, []]");
        // The Java literal is the source text 'a\\b', and the token's value collapses the escape
        // into one backslash.
        assertThat(((Constant) parse("'a\\\\b'")).getToken().getValue(), equalTo("a\\b"));
        // A trailing zero still makes a FLOAT token.
        assertThat(((Constant) parse("2.50")).getToken().type, equalTo(TokenTypes.FLOAT));
    }

    @Test
    public void propertyAccessAndCalls() {
        // Whitespace and a line break around the dot are dropped, and the access holds two
        // identifiers.
        PropertyAccess access = (PropertyAccess) roundTrip("exposure .\n geom", "exposure.geom");
        assertThat(access.getIdentifiers().size(), equalTo(2));
        PropertyAccess afterCall = (PropertyAccess) roundTrip("rs_foreach_body().item.name", "rs_foreach_body().item.name");
        assertThat(afterCall.getReceiver().get(), instanceOf(FunctionCall.class));
        // Double quotes let one identifier contain dots, brackets and spaces.
        roundTrip("\"loop[2].out\".\"a b\"", "\"loop[2].out\".\"a b\"");

        FunctionCall call = (FunctionCall) roundTrip("to_curve(rows, \"x-value\": r -> r.x, y: (a, b) -> a)",
                "to_curve(rows, \"x-value\": r -> r.x, y: (a, b) -> a)");
        assertThat(call.getArguments().get(0).getName(), equalTo(Optional.empty()));
        assertThat(call.getArguments().get(1).getName(), equalTo(Optional.of("x-value")));
        assertThat(call.getArguments().get(2).getValue(), instanceOf(Lambda.class));
    }

    @Test
    public void structMembersAreNamedEitherWay() {
        StructDeclaration struct = (StructDeclaration) roundTrip("{a: 1, b.c as d, e.f, \"and\": 2}",
                "{a: 1, d: b.c, e.f, \"and\": 2}");
        assertThat(struct.getMembers().stream().map(m -> m.getKey().get()).toList(), contains("a", "d", "f", "and"));
        assertThat(parse("{b.c as d}"), equalTo(parse("{d: b.c}")));
    }

    @Test
    public void lambdas() {
        // A lambda with several bare parameters is printed with parentheses, while one with a
        // single parameter is printed without them.
        Lambda bare = (Lambda) roundTrip("lhs, rhs -> lhs + rhs", "(lhs, rhs) -> lhs + rhs");
        assertThat(bare.getArguments().stream().map(Token::getValue).toList(), contains("lhs", "rhs"));
        roundTrip("v -> v", "v -> v");
        roundTrip("() -> 1", "() -> 1");
        // within a call, only the last name belongs to the lambda unless they are in parentheses
        assertThat(((FunctionCall) parse("f(a, b -> b)")).getArguments().get(1).getValue(), instanceOf(Lambda.class));
    }

    @Test
    public void operatorsBindByPrecedence() {
        BinaryOperation sum = (BinaryOperation) roundTrip("(ratio1 * value1) + (ratio2 * value2)",
                "ratio1 * value1 + ratio2 * value2");
        assertThat(sum.getOperator().getValue(), equalTo("+"));
        // Subtraction groups to the left, so parentheses on the right operand stay and those on
        // the left go.
        roundTrip("a - (b - c)", "a - (b - c)");
        roundTrip("(a - b) - c", "a - b - c");
        // Negating a parenthesised product keeps its parentheses, while a negative literal prints
        // as -3.
        roundTrip("-(a * b) * -3", "-(a * b) * -3");
        roundTrip("not a = 1 and b or c != 'x'", "not a = 1 and b or c != 'x'");
        roundTrip("not (a and b)", "not (a and b)");
        roundTrip("(a or b) and c <= 2 / 4", "(a or b) and c <= 2 / 4");
        // A lambda needs parentheses to be the receiver of a property access.
        roundTrip("(x -> x).y", "(x -> x).y");
    }

    @Test
    public void parameterTokensAreFoundByTheMinimalVisitor() {
        Expression parsed = roundTrip("f($item.name, [$index])", "f($item.name, [$index])");
        List<String> found = new java.util.ArrayList<>();
        // Only the ParameterToken case is overridden; the tokens nested in call arguments and
        // lists are found in source order, and their values come without the $.
        parsed.accept(new MinimalVisitor<Void>() {
            @Override
            public Void visit(ParameterToken parameterToken, Void data) {
                found.add(parameterToken.getValue());
                return null;
            }
        }, null);
        assertThat(found, contains("item", "index"));
    }

    @Test
    public void badTextIsReportedWithItsLocation() {
        ParseException parse = assertThrows(ParseException.class, () -> parse("f(1,\n  2 3)"));
        assertThat(parse.getProblem().getArguments().get(0), equalTo("3"));
        // The problem's arguments are the offending token and its place, with line and column
        // counted from one: the '3' is the fifth character of the second line.
        assertThat(parse.getProblem().getArguments().get(1).toString(), equalTo("line 2, column 5"));
        assertThrows(ParseException.class, () -> parse("{a: }"));
        // "as" is accepted only in struct members, not at the top level.
        assertThrows(ParseException.class, () -> parse("a as b"));
        // An unknown character and an unterminated string fail in the lexer, which throws a
        // different exception from the parser.
        LexerException lexer = assertThrows(LexerException.class, () -> parse("a # b"));
        assertThat(lexer.getMessage(), containsString("#"));
        assertThrows(LexerException.class, () -> parse("'open"));
    }

    @Test
    public void quoting() {
        assertThat(TokenTypes.quoteIdent("loop.union"), equalTo("\"loop.union\""));
        // Names that contain dots or are keywords are double-quoted, and plain identifiers are
        // left as they are.
        assertThat(TokenTypes.quoteIdent("as"), equalTo("\"as\""));
        assertThat(TokenTypes.quoteIdent("name_1"), equalTo("name_1"));
        // Text already in single quotes is returned unchanged, while bare text is wrapped and any
        // quote inside it escaped.
        assertThat(TokenTypes.quoteTextIfNeeded("'data/a.shp'"), equalTo("'data/a.shp'"));
        assertThat(TokenTypes.quoteTextIfNeeded("it's"), equalTo("'it\\'s'"));
        assertThat(TokenTypes.identToken("a b").rawValue(), equalTo("\"a b\""));
    }
}
