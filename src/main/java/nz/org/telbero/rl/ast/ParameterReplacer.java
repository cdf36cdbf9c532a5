/*
 * The visitor builds a new tree and leaves the given one unchanged. It reuses tokens and
 * boundaries, so rebuilt nodes keep their positions in the source. Parameters without a
 * replacement are kept and appended to the data list in visiting order, which is left to right. A
 * name that occurs twice is added twice. A replacement is inserted as given and is not walked, so
 * any parameters inside it stay as they are.
 */
package nz.org.telbero.rl.ast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import nz.org.telbero.dsl.Token;
import nz.org.telbero.engine.util.Pair;

/**
 * Rebuilds an expression with each parameter {@code $name} replaced by the expression given for its name.  A parameter
 * with none is kept, and added to the list passed along as the data.
 */
public class ParameterReplacer implements ExpressionVisitor<Expression, List<ParameterToken>> {

    /**
     * Keyed by the value of the `ParameterToken`; the lexer gives a parameter token the name
     * without its `$`.
     */
    private final Map<String, Expression> replacements;

    public ParameterReplacer(Map<String, Expression> replacements) {
        this.replacements = replacements;
    }

    @Override
    public Expression visit(ParameterToken expression, List<ParameterToken> unresolved) {
        // A missing key gives null, so a parameter keeps its place in the tree.
        Expression replacement = replacements.get(expression.getValue());
        if (replacement == null) {
            unresolved.add(expression);
            return expression;
        }
        // Inserted as is, without being visited.
        return replacement;
    }

    @Override
    public Expression visit(Constant expression, List<ParameterToken> unresolved) {
        // A constant holds no parameters, so the same node is returned.
        return expression;
    }

    @Override
    public Expression visit(PropertyAccess expression, List<ParameterToken> unresolved) {
        // Only the receiver can hold parameters; the identifiers are kept.
        return new PropertyAccess(expression.getReceiver().map(r -> r.accept(this, unresolved)),
                expression.getIdentifiers());
    }

    @Override
    public Expression visit(FunctionCall expression, List<ParameterToken> unresolved) {
        return replace(expression, unresolved);
    }

    @Override
    public Expression visit(StructDeclaration expression, List<ParameterToken> unresolved) {
        List<StructDeclaration.Member> members = new ArrayList<>();
        for (StructDeclaration.Member member : expression.getMembers()) {
            members.add(new StructDeclaration.Member(member.getName(), member.getExpression().accept(this, unresolved)));
        }
        // The new struct reuses the original's first and last tokens.
        Pair<Token, Token> boundary = expression.getBoundary().get();
        return new StructDeclaration(boundary.getLeft(), members, boundary.getRight());
    }

    @Override
    public Expression visit(ListDeclaration expression, List<ParameterToken> unresolved) {
        List<Expression> elements = new ArrayList<>();
        expression.getElements().forEach(e -> elements.add(e.accept(this, unresolved)));
        // `ListDeclaration.getBoundary` is always present, so `get()` yields its bracket tokens.
        Pair<Token, Token> boundary = expression.getBoundary().get();
        return new ListDeclaration(boundary.getLeft(), elements, boundary.getRight());
    }

    @Override
    public Expression visit(Lambda expression, List<ParameterToken> unresolved) {
        // The left token of a lambda's boundary is its start token; the argument names are kept,
        // since they are not parameters.
        return new Lambda(expression.getBoundary().get().getLeft(), expression.getArguments(),
                expression.getExpression().accept(this, unresolved));
    }

    @Override
    public Expression visit(BinaryOperation expression, List<ParameterToken> unresolved) {
        // The left side is visited before the right, so unresolved parameters are listed in source
        // order.
        return new BinaryOperation(expression.getLhs().accept(this, unresolved), expression.getOperator(),
                expression.getRhs().accept(this, unresolved));
    }

    @Override
    public Expression visit(UnaryOperation expression, List<ParameterToken> unresolved) {
        return new UnaryOperation(expression.getOperator(), expression.getOperand().accept(this, unresolved));
    }

    @Override
    public Expression visit(InputChain expression, List<ParameterToken> unresolved) {
        return new InputChain(replace(expression.getChain(), unresolved));
    }

    /**
     * The call with the parameters of its arguments replaced.
     */
    private FunctionCall replace(FunctionCall call, List<ParameterToken> unresolved) {
        List<FunctionCall.Argument> arguments = new ArrayList<>();
        for (FunctionCall.Argument argument : call.getArguments()) {
            arguments.add(new FunctionCall.Argument(argument.getKeyword(), argument.getExpression().accept(this, unresolved)));
        }
        // Name and closing tokens are reused, so the rebuilt call keeps its boundary.
        return new FunctionCall(call.getIdentifier(), arguments, call.getClosingToken());
    }

    /**
     * The chain with the parameters of its step definitions replaced.  References are kept as they are.
     */
    private StepChain replace(StepChain chain, List<ParameterToken> unresolved) {
        List<StepDeclaration> steps = new ArrayList<>();
        for (StepDeclaration step : chain.getSteps()) {
            Optional<StepDefinition> definition = step.isA(StepDefinition.class);
            // Steps that are not definitions, such as references, are kept as the same objects. A
            // definition gets its call rebuilt and keeps its name and named-input tokens.
            steps.add(definition.isEmpty() ? step : new StepDefinition(replace(definition.get().getStep(), unresolved),
                    definition.get().getNameToken(), definition.get().getNamedInputToken()));
        }
        List<Token> links = new ArrayList<>();
        // The link tokens between steps are copied as they are, in order.
        for (int i = 0; i < chain.getLinkCount(); i++) {
            links.add(chain.getLink(i).getChain());
        }
        return new StepChain(steps, links);
    }
}
