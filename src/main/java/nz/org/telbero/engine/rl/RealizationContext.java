package nz.org.telbero.engine.rl;

import java.util.Collection;
import java.util.Optional;

import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;

/**
 * What expressions are realized in: the project (its functions and types), the realizer, and the values of the
 * pipeline parameters that {@code $name} tokens stand for.
 */
public interface RealizationContext {

    Project getProject();

    ExpressionRealizer getExpressionRealizer();

    /**
     * What binds values, such as the options that functions are given, to Java objects.
     */
    BindingContext getBindingContext();

    /**
     * The struct with the named types of its members (and of their members) resolved to the types they name now.
     */
    Struct normalizeStruct(Struct struct);

    Collection<String> getParameterNames();

    /**
     * The expression given for the parameter {@code $name}.
     */
    Optional<Expression> getParameter(String name);

    /**
     * Parses the source and realizes it as a constant (see {@link ExpressionRealizer#realizeConstant(Expression)}).
     * Source that does not parse gives its problem.
     */
    default ResultOrProblems<RealizedExpression> realizeConstant(String source) {
        return ExpressionRealizer.parse(source).flatMap(expression -> getExpressionRealizer().realizeConstant(expression));
    }
}
