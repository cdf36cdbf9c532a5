package nz.org.telbero.rl.ast;

/**
 * Visits the kinds of {@link Expression}, returning an R and passing some D along.
 */
public interface ExpressionVisitor<R, D> {

    R visit(Constant expression, D data);

    R visit(PropertyAccess expression, D data);

    R visit(FunctionCall expression, D data);

    R visit(StructDeclaration expression, D data);

    R visit(ListDeclaration expression, D data);

    R visit(Lambda expression, D data);

    R visit(ParameterToken expression, D data);

    R visit(BinaryOperation expression, D data);

    R visit(UnaryOperation expression, D data);

    /**
     * Visits the calls of the chain's step definitions, in order, returning what the last gave (null when none).
     */
    default R visit(InputChain expression, D data) {
        R result = null;
        for (StepDeclaration step : expression.getChain().getSteps()) {
            if (step instanceof StepDefinition) {
                result = ((StepDefinition) step).getStep().accept(this, data);
            }
        }
        return result;
    }
}
