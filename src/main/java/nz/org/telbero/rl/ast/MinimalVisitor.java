/*
 * A visitor that walks each child of every node and discards the children's results. Each method
 * returns the data it was given. Subclasses therefore collect what they find by mutating that data
 * object rather than by return values. `InputChain` uses the interface's default method, which
 * visits the calls of its step definitions.
 */
package nz.org.telbero.rl.ast;

/**
 * A visitor that walks every expression of a tree, passing the same data down to each, and returns the data.  Override
 * the methods for the expressions of interest.
 */
public class MinimalVisitor<T> implements ExpressionVisitor<T, T> {

    @Override
    public T visit(Constant expression, T data) {
        return data;
    }

    @Override
    public T visit(PropertyAccess expression, T data) {
        // A missing receiver is skipped; the member identifiers are not expressions and are not
        // visited.
        expression.getReceiver().ifPresent(r -> r.accept(this, data));
        return data;
    }

    @Override
    public T visit(FunctionCall expression, T data) {
        // Only the argument expressions are walked; keyword tokens are not.
        expression.getArguments().forEach(a -> a.getExpression().accept(this, data));
        return data;
    }

    @Override
    public T visit(StructDeclaration expression, T data) {
        expression.getMembers().forEach(m -> m.getExpression().accept(this, data));
        return data;
    }

    @Override
    public T visit(ListDeclaration expression, T data) {
        expression.getElements().forEach(e -> e.accept(this, data));
        return data;
    }

    @Override
    public T visit(Lambda expression, T data) {
        // The argument names are tokens, so only the body is walked.
        expression.getExpression().accept(this, data);
        return data;
    }

    @Override
    public T visit(ParameterToken expression, T data) {
        return data;
    }

    @Override
    public T visit(BinaryOperation expression, T data) {
        expression.getLhs().accept(this, data);
        expression.getRhs().accept(this, data);
        return data;
    }

    @Override
    public T visit(UnaryOperation expression, T data) {
        expression.getOperand().accept(this, data);
        return data;
    }
}
