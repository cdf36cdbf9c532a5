/*
 * Tree nodes for one parsed classifier function definition, rooted at FunctionDecl, which holds
 * metadata, an argument struct type, an optional return type, pre, default and post expressions,
 * and a tree of Filters. The tree is completed in two passes that fill each node's mutable built
 * field: parseTypes runs a TypeBuilder over the type declarations, and parseExpressions runs an
 * ExpressionParser over the expression declarations. Neither pass stops at the first failure.
 * Build and parse failures are recorded as Problems in a list that the caller receives, and the
 * affected built field is not assigned. scanStructKeys walks the same expression nodes and gathers
 * identifier names into one set.
 */
package nz.org.telbero.defaults.classifier;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import nz.org.telbero.dsl.LexerException;
import nz.org.telbero.dsl.ParseException;
import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.typeset.MissingTypeException;
import nz.org.telbero.engine.typexp.TypeBuilder;
import nz.org.telbero.engine.typexp.TypeBuildingException;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.ExpressionProblems;

/**
 * Defines a tree structure for the parsed DSL {@link Token}s.
 */
@SuppressWarnings("rawtypes")
public abstract class AST {
    /**
     * Each subclass returns the token that locates the node, normally its identifier or opening
     * token.
     */
    public abstract Token getBoundaryToken();

    /**
     * Defaults to the boundary token. Subclasses whose Lombok getter generates getIdentifier
     * return their identifier field, which is also their boundary token.
     */
    public Token getIdentifier() {
        return getBoundaryToken();
    }

    @EqualsAndHashCode
    @ToString
    @RequiredArgsConstructor
    public static class FunctionDecl extends AST {
        public final Token start;
        public final Optional<Metadata> id;
        public final Optional<Metadata> description;
        public final Optional<Metadata> category;
        @Getter public final StructType argumentTypesDecl;
        public final Optional<TypeDecl> returnTypeDecl;
        public final Optional<ExpressionDecl> pre;
        public final List<Filter> body;
        public final Optional<ExpressionDecl> defaultExpr;
        public final Optional<ExpressionDecl> post;

        /**
         * Instantiates the types and stores the result in the relevant 'built' property
         *
         * @param builder of {@link Type}s
         * @return a mutable list of the problems found
         */
        public List<Problem> parseTypes(TypeBuilder builder) {
            // A fresh list is made on each call, so the problems from one call never mix with
            // another's. The return type is built before the argument struct, and problems are
            // appended in that order.
            List<Problem> problems = new ArrayList<>();
            returnTypeDecl.ifPresent(rtd -> rtd.build(problems, builder));
            // The argument struct is not optional, so it is built on every call. If its build
            // fails, getInputType returns null.
            argumentTypesDecl.build(problems, builder);
            return problems;
        }

        /**
         * Parses the expressions and stores the result in the relevant 'built' property
         *
         * @param parser of {@link Expression}s
         * @return a mutable list of the problems found
         */
        public List<Problem> parseExpressions(ExpressionParser parser) {
            // Sections are parsed in the order pre, post, default and then body filters, and
            // problems appear in that order. A failure in one section does not stop the sections
            // after it.
            List<Problem> problems = new ArrayList<>();
            pre.ifPresent(expr -> expr.build(problems, parser));
            post.ifPresent(expr -> expr.build(problems, parser));
            defaultExpr.ifPresent(expr -> expr.build(problems, parser));
            body.stream().forEach(filter -> filter.build(problems, parser));
            return problems;
        }

        /**
         * Scans all child {@link ExpressionDecl}s for {@link Struct} member keys
         *
         * @return a set of keys
         */
        public Set<String> scanStructKeys() {
            // LinkedHashSet drops a name that several sections share and keeps the order in which
            // names are first met, following the same section order as parseExpressions.
            Set<String> keys = new LinkedHashSet<>();
            pre.ifPresent(p -> keys.addAll(p.scanStructKeys()));
            post.ifPresent(p -> keys.addAll(p.scanStructKeys()));
            defaultExpr.ifPresent(p -> keys.addAll(p.scanStructKeys()));
            body.stream().forEach(b -> keys.addAll(b.scanStructKeys()));
            return keys;
        }

        /**
         * Stays null until parseTypes has built the argument struct without struct-level problems.
         */
        public Struct getInputType() {
            return argumentTypesDecl.built;
        }

        @Override
        public Token getBoundaryToken() {
            return start;
        }
    }

    @EqualsAndHashCode
    @ToString
    @RequiredArgsConstructor
    public static class Metadata extends AST {
        public final Token identifier;
        public final Token value;

        /**
         * Returns the raw value of the value token, not the node itself.
         */
        public String value() {
            return value.value;
        }

        @Override
        public Token getBoundaryToken() {
            return identifier;
        }
    }

    /**
     * Implemented by SimpleType and StructType. After build, getBuilt returns the result, or null
     * if that declaration has never built successfully.
     */
    interface TypeDecl {
        Token getIdentifier();

        Type getBuilt();

        void build(List<Problem> problems, TypeBuilder builder);
    }

    @Getter
    @EqualsAndHashCode
    @ToString
    @RequiredArgsConstructor
    public static class SimpleType extends AST implements TypeDecl {
        public final Token identifier;
        public final Token expression;
        @Getter
        public Type built;

        @Override
        public void build(List<Problem> problems, TypeBuilder builder) {
            try {
                // The token's value is handed to the builder as type-expression text. On failure,
                // built keeps its previous value, which is null on the first call.
                this.built = builder.build(expression.value);
            } catch (TypeBuildingException | MissingTypeException e) {
                // The problem is located at the identifier token and wraps a cannot-parse problem,
                // with the caught exception as its child.
                problems.add(Problems.foundWith(getIdentifier(), ExpressionProblems.cannotParse(Type.class, expression.value).withChildren(Problems.caught(e))));
            }
        }

        @Override
        public Token getBoundaryToken() {
            return identifier;
        }
    }

    @EqualsAndHashCode
    @ToString
    @RequiredArgsConstructor
    public static class StructType extends AST implements TypeDecl {
        @Getter
        public final Token identifier;
        public final List<TypeDecl> children;
        @Getter
        public Struct built;

        /**
         * Linear scan that returns the first child whose identifier value equals memberName. A
         * later child with the same name is never returned, and an empty Optional means no match.
         */
        public Optional<TypeDecl> find(String memberName) {
            for (TypeDecl typeDecl : children) {
                if (typeDecl.getIdentifier().value.equals(memberName)) {
                    return Optional.of(typeDecl);
                }
            }
            return Optional.empty();
        }

        @Override
        public void build(List<Problem> problems, TypeBuilder builder) {
            // children.size() is passed as the expected member count.
            Struct.StructBuilder structBuilder = new Struct.StructBuilder(children.size());
            for (TypeDecl typeDecl : children) {
                typeDecl.build(problems, builder);
                // A child whose build failed has a null built value, so it is left out. The struct
                // can then be built from the remaining members, while the child's own problem is
                // already in the list.
                if (typeDecl.getBuilt() != null) {
                    structBuilder.add(typeDecl.getIdentifier().value, typeDecl.getBuilt());
                }
            }
            ResultOrProblems<Struct> builtOr = structBuilder.buildOr();
            // When the struct cannot be assembled, one composite problem naming this identifier is
            // added and built is left unchanged.
            if (builtOr.hasProblems()) {
                problems.add(Problem.composite(builtOr.getProblems(),"Failed to build type for %s", identifier));
            } else {
                this.built = builtOr.get();
            }
        }

        @Override
        public Token getBoundaryToken() {
            return identifier;
        }
    }

    @EqualsAndHashCode
    @ToString
    @RequiredArgsConstructor
    public static class Filter extends AST {
        @Getter
        public final Token identifier;
        public final Token filterExpression;
        public final List<Filter> children;
        public final Optional<ExpressionDecl> orElse;
        /**
         * Null until build parses filterExpression successfully.
         */
        public Expression built;

        public void build(List<Problem> problems, ExpressionParser parser) {
            // The filter expression is wrapped in a temporary SimpleExpression under the filter's
            // identifier, so parsing and problem reporting work the same way as for other
            // expressions. Its result, or null on failure, is copied into built.
            SimpleExpression simple = new SimpleExpression(identifier, filterExpression);
            simple.build(problems, parser);
            built = simple.built;
            // After the filter itself, orElse is parsed, then nested filters depth-first in list
            // order.
            orElse.ifPresent(expr -> expr.build(problems, parser));
            for (Filter filter : children) {
                filter.build(problems, parser);
            }
        }

        /**
         * Scans all child {@link ExpressionDecl}s for {@link Struct} member keys
         *
         * @return a set of keys
         */
        public Set<String> scanStructKeys() {
            // Only orElse and the nested filters contribute keys. The filter's own identifier and
            // expression add nothing to the set.
            Set<String> collected = new LinkedHashSet<>();
            orElse.ifPresent(o -> collected.addAll(o.scanStructKeys()));
            for (Filter filter : children) {
                collected.addAll(filter.scanStructKeys());
            }
            return collected;
        }

        @Override
        public Token getBoundaryToken() {
            return identifier;
        }
    }

    public interface ExpressionDecl {
        Token getIdentifier();

        Set<String> scanStructKeys();

        void build(List<Problem> problems, ExpressionParser parser);
    }

///////////////////////
    // ExpressionDecl //
    ///////////////////////

    @EqualsAndHashCode
    @ToString
    @RequiredArgsConstructor
    public static class SimpleExpression extends AST implements ExpressionDecl {
        @Getter
        public final Token identifier;
        @Getter
        public final List<Token> expressionParts;
        @Getter
        public final String expression;
        /**
         * Null until a parse succeeds, unless the node was made by create.
         */
        public Expression built;

        /**
         * Wraps an already parsed Expression. It makes an identifier token and one expression
         * token from expr.toSource(), then sets built directly so no parse is needed.
         */
        public static SimpleExpression create(String ident, Expression expr) {
            SimpleExpression i = new SimpleExpression(
                Token.token(TokenTypes.IDENTIFIER, ident),
                Lists.newArrayList(Token.token(TokenTypes.EXPRESSION, expr.toSource()))
            );
            i.built = expr;
            return i;
        }

        /**
         * Wraps the single token in a mutable list and delegates to the list constructor.
         */
        public SimpleExpression(Token identifier, Token exprToken) {
            this(identifier, Lists.newArrayList(exprToken));
        }

        public SimpleExpression(Token identifier, List<Token> expressionParts) {
            this.identifier = identifier;
            this.expressionParts = expressionParts;
            // The text is the raw values of the parts joined with no separator. For example, parts
            // "a +" and " b" give "a + b".
            this.expression = expressionParts.stream().map(Token::rawValue).collect(Collectors.joining());
        }

        @Override
        public void build(List<Problem> problems, ExpressionParser parser) {
            try {
                // The whole joined text is parsed at once. On a lexer or parse failure, built
                // keeps its previous value.
                this.built = parser.parse(expression);
            } catch (LexerException | ParseException e) {
                // The inner problem names the Expression class and the failing text, with the
                // caught exception as its cause. The outer problem places it at this node's
                // identifier.
                Problem exprProblem = Problems.foundWith(Expression.class, expression, Problems.caught(e));
                problems.add(Problems.foundWith(getIdentifier(), exprProblem));
            }
        }

        /**
         * Gets a set of struct keys that require resolution
         *
         * @return a set containing the identifier's value
         */
        @Override
        public Set<String> scanStructKeys() {
            // Collections.singleton returns an immutable one-element set, so callers copy it with
            // addAll rather than changing it.
            return Collections.singleton(identifier.value);
        }

        @Override
        public Token getBoundaryToken() {
            return identifier;
        }
    }

    @EqualsAndHashCode
    @ToString
    @RequiredArgsConstructor
    public static class StructExpression extends AST implements ExpressionDecl {
        @Getter
        public final Token identifier;
        public final List<ExpressionDecl> members;

        /**
         * Arrays.asList gives a fixed-size list backed by the varargs array, so members cannot be
         * added or removed later.
         */
        public static StructExpression create(String ident, SimpleExpression... children) {
            return new StructExpression(
                Token.token(TokenTypes.IDENTIFIER, ident),
                Arrays.asList(children)
            );
        }

        /**
         * First-match lookup by identifier value, the same as StructType.find. An empty Optional
         * means no member has that name.
         */
        public Optional<ExpressionDecl> find(String memberName) {
            for (ExpressionDecl typeDecl : members) {
                if (typeDecl.getIdentifier().value.equals(memberName)) {
                    return Optional.of(typeDecl);
                }
            }
            return Optional.empty();
        }

        /**
         * Scans all children for {@link Struct} member keys
         *
         * @return a set of keys
         */
        @Override
        public Set<String> scanStructKeys() {
            // A HashSet does not keep order, unlike the sets in FunctionDecl and Filter. The
            // struct's own identifier is not added, only the union of its members' keys.
            Set<String> childKeys = new HashSet<>();
            for (ExpressionDecl expressionDecl : members) {
                childKeys.addAll(expressionDecl.scanStructKeys());
            }
            return childKeys;
        }

        @Override
        public void build(List<Problem> problems, ExpressionParser parser) {
            // The struct has no expression of its own. Each member is built in order, and nested
            // StructExpressions recurse through their own members.
            for (ExpressionDecl expression : members) {
                expression.build(problems, parser);
            }
        }

        @Override
        public Token getBoundaryToken() {
            return identifier;
        }
    }
}
