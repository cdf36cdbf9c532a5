/*
 * Builds a type from a type expression, the text that the types' own toString writes. The Parser
 * tokenizes the whole expression up front and then reads the token list by recursive descent,
 * sharing one cursor over that list. The type method reads either a quoted id, a bare name, or a
 * name followed by "(" that introduces a compound type. The build method then checks that every
 * token was consumed, so trailing text is an error rather than being ignored.
 */
package nz.org.telbero.engine.typexp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sis.referencing.CRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

import lombok.RequiredArgsConstructor;

import nz.org.telbero.engine.types.CoercionException;
import nz.org.telbero.engine.types.CoverageType;
import nz.org.telbero.engine.types.Enumeration;
import nz.org.telbero.engine.types.LambdaType;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Referenced;
import nz.org.telbero.engine.types.RelationType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeRegistry;
import nz.org.telbero.engine.types.WithinRange;
import nz.org.telbero.engine.types.WithinSet;
import nz.org.telbero.engine.typeset.IdentifiedType;
import nz.org.telbero.engine.typeset.MissingTypeException;
import nz.org.telbero.engine.typeset.TypeSet;

/**
 * Builds types from type expressions, the form that the types' {@code toString} gives:
 * <pre>
 * integer                                  a type of the registry, or else of the type set, by id
 * 'asset:simple'                           a type of the type set whose id is not a plain name
 * struct(a: text, 'b c': nullable(integer))
 * list(floating)    nullable(point)    relation(struct(a: text))    coverage(floating)
 * referenced(point, 'EPSG:4326')           the reference system by code or as WKT
 * range(integer, 0, 255)    set(text, 'wood', 'brick')    enum('low', 'high')    lambda(row)
 * </pre>
 * Text is quoted with {@code '}, a quote in it doubled; {@code null} leaves a range bound open.
 */
@RequiredArgsConstructor
public class TypeBuilder {

    /**
     * The groups are, in order, a name, quoted text whose inner quotes are doubled, a number with
     * optional sign, fraction and exponent, and a punctuation mark; the leading \s* skips blanks.
     * For example, 'a''b' matches group 2 as a''b.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:([A-Za-z_][A-Za-z0-9_]*)|'((?:[^']|'')*)'|(-?[0-9]+(?:\\.[0-9]+)?(?:[eE][-+]?[0-9]+)?)|([(),:]))");

    private final TypeRegistry registry;
    private final TypeSet typeSet;

    /**
     * @throws TypeBuildingException when the expression is not a type expression
     * @throws MissingTypeException  when it names a type that neither the registry nor the type set has
     */
    public Type build(String typeExpression) throws TypeBuildingException {
        // The constructor tokenizes eagerly, so a character that no token can match fails here,
        // before any parsing is done.
        Parser parser = new Parser(typeExpression);
        Type type = parser.type();
        // Leftover tokens are rejected. For "integer integer", the error is "Expected end of
        // expression at 8".
        if (parser.peek() != null) {
            throw parser.error("end of expression");
        }
        return type;
    }

    /**
     * One token: a name, quoted text, a number or a punctuation mark.
     */
    private record Token(String name, String text, String number, String mark, int position) {
    }

    private class Parser {
        private final String source;
        private final List<Token> tokens = new ArrayList<>();
        private int next;

        /**
         * Each token is matched with lookingAt, anchored at the current position; the loop ends
         * once only blanks remain, so trailing spaces are accepted.
         */
        Parser(String source) throws TypeBuildingException {
            this.source = source;
            Matcher matcher = TOKEN.matcher(source);
            int position = 0;
            while (!source.substring(position).isBlank()) {
                if (!matcher.region(position, source.length()).lookingAt()) {
                    // The reported position skips the leading blanks of the rest of the text: for
                    // "list( #)" this gives 6, the position of the #.
                    throw new TypeBuildingException(String.format("Unexpected character at %d in '%s'",
                            source.length() - source.substring(position).stripLeading().length(), source));
                }
                // A doubled quote inside quoted text becomes one quote, so the token holds the
                // text itself.
                String text = matcher.group(2) == null ? null : matcher.group(2).replace("''", "'");
                // The stored position is the match start plus the length of the skipped blanks, so
                // that errors point at the token's first character.
                tokens.add(new Token(matcher.group(1), text, matcher.group(3), matcher.group(4), matcher.start(0)
                        + matcher.group(0).length() - matcher.group(0).stripLeading().length()));
                position = matcher.end();
            }
        }

        /**
         * A null return marks the end of the tokens, and every caller checks for it before reading
         * a token's fields.
         */
        Token peek() {
            return next < tokens.size() ? tokens.get(next) : null;
        }

        /**
         * This returns the exception rather than throwing it; callers throw it. It names the
         * position of the next token, or says "at the end" when none is left.
         */
        TypeBuildingException error(String expected) {
            Token token = peek();
            return new TypeBuildingException(token == null
                    ? String.format("Expected %s at the end of '%s'", expected, source)
                    : String.format("Expected %s at %d in '%s'", expected, token.position(), source));
        }

        /**
         * Only a punctuation token equal to the mark matches; name, text and number tokens have a
         * null mark, so they never match.
         */
        boolean accept(String mark) {
            if (peek() != null && mark.equals(peek().mark())) {
                next++;
                return true;
            }
            return false;
        }

        void expect(String mark) throws TypeBuildingException {
            if (!accept(mark)) {
                throw error("'" + mark + "'");
            }
        }

        String name() throws TypeBuildingException {
            if (peek() == null || peek().name() == null) {
                throw error("a name");
            }
            return tokens.get(next++).name();
        }

        String text() throws TypeBuildingException {
            if (peek() == null || peek().text() == null) {
                throw error("quoted text");
            }
            return tokens.get(next++).text();
        }

        /**
         * A number without a fraction or exponent becomes a Long, otherwise a Double: 255 gives
         * 255L and 1e3 gives 1000.0. A bare null gives null, which leaves a range bound open.
         * Anything else must be quoted text, so 'null' stays text.
         */
        Object literal() throws TypeBuildingException {
            Token token = peek();
            if (token != null && token.number() != null) {
                next++;
                return token.number().matches("-?[0-9]+") ? (Object) Long.valueOf(token.number())
                        : (Object) Double.valueOf(token.number());
            }
            if (token != null && "null".equals(token.name())) {
                next++;
                return null;
            }
            return text();
        }

        Type type() throws TypeBuildingException {
            Token token = peek();
            // A quoted id goes straight to the type set and skips the registry; this is how ids
            // that are not plain names are written.
            if (token != null && token.text() != null) {
                next++;
                return typeSet.getRequired(token.text());
            }
            String name = name();
            if (!accept("(")) {
                return named(name);
            }
            Type type;
            // Constructors of compound types may throw CoercionException, which is rethrown as a
            // building error with the same message.
            try {
                type = compound(name);
            } catch (CoercionException e) {
                throw new TypeBuildingException(e.getMessage(), e);
            }
            // The compound readers stop before the closing parenthesis, and it is consumed here.
            expect(")");
            return type;
        }

        private Type named(String name) {
            // Registry types win over type set types of the same name; a registry entry is
            // replaced by the type it names. Names found in neither fail with MissingTypeException
            // from getRequired.
            return registry.getOr(name).map(IdentifiedType::getUnderlyingType)
                    .orElseGet(() -> typeSet.getRequired(name));
        }

        /**
         * Called just after "(" has been consumed; it reads the arguments and leaves the ")" for
         * type.
         */
        private Type compound(String name) throws TypeBuildingException {
            switch (name) {
                case "struct":
                    return struct();
                case "nullable":
                    return Nullable.of(type());
                case "list":
                    return RSList.create(type());
                case "relation":
                    return new RelationType(type());
                case "coverage":
                    return new CoverageType(type());
                case "referenced":
                    Type geometryType = type();
                    expect(",");
                    // The reference system must be quoted text, either a code or WKT.
                    return Referenced.of(geometryType, crs(text()));
                case "range":
                    Type rangedType = type();
                    expect(",");
                    Object min = literal();
                    expect(",");
                    // The arguments are read as type, min, max: range(integer, 0, 255) gives a
                    // WithinRange over integer from 0L to 255L.
                    return new WithinRange(rangedType, min, literal());
                case "set":
                    Type setType = type();
                    List<Object> allowed = new ArrayList<>();
                    // Allowed values are optional, so set(text) builds a set with nothing allowed.
                    while (accept(",")) {
                        allowed.add(literal());
                    }
                    return new WithinSet(setType, allowed.toArray());
                case "enum":
                    List<String> values = new ArrayList<>();
                    // The do-while requires at least one quoted value, so enum() fails with
                    // "Expected quoted text".
                    do {
                        values.add(text());
                    } while (accept(","));
                    return new Enumeration(values.toArray(new String[0]));
                case "lambda":
                    List<String> argNames = new ArrayList<>();
                    do {
                        // Argument names are bare names, at least one.
                        argNames.add(name());
                    } while (accept(","));
                    return new LambdaType(argNames.toArray(new String[0]));
                default:
                    throw new TypeBuildingException(String.format("No type '%s(..)' in '%s'", name, source));
            }
        }

        private Struct struct() throws TypeBuildingException {
            Struct.StructBuilder builder = Struct.builder();
            // For "struct()" the shared empty struct is returned; the ")" is not consumed here.
            if (peek() != null && ")".equals(peek().mark())) {
                return Struct.EMPTY_STRUCT;
            }
            do {
                // A key may be quoted, such as 'b c', or a bare name.
                String key = peek() != null && peek().text() != null ? text() : name();
                expect(":");
                builder.add(key, type());
            } while (accept(","));
            var built = builder.buildOr();
            // Only the first problem the struct builder reports goes into the message.
            if (built.hasProblems()) {
                throw new TypeBuildingException(String.format("%s in '%s'", built.getProblems().get(0).getMessage(), source));
            }
            return built.get();
        }

        private CoordinateReferenceSystem crs(String text) throws TypeBuildingException {
            try {
                // Text containing "[" is read as WKT, anything else as an authority code such as
                // 'EPSG:4326'.
                return text.contains("[") ? CRS.fromWKT(text) : CRS.forCode(text);
            } catch (FactoryException e) {
                throw new TypeBuildingException(String.format("No reference system '%s': %s", text, e.getMessage()), e);
            }
        }
    }
}
