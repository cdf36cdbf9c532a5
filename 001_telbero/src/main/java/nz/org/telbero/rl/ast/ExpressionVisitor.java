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
}
