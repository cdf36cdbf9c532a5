/*
 * Realizes the input step from a constant expression. A relation value is used as it is; a string
 * is looked up as a bookmark, marked used in the execution context and resolved to a relation by
 * the engine's bookmark resolvers. Any other value fails with a type mismatch.
 */
package nz.org.telbero.engine.steps;

import com.google.common.collect.Range;

import java.util.List;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.data.Bookmark;
import nz.org.telbero.engine.pipeline.RealizationInput;
import nz.org.telbero.engine.pipeline.Realized;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;

/**
 * {@code input('assets')}: the tuples of a relation, given as the id (or location) of a bookmark, or as an
 * expression whose value is a relation, such as {@code bookmark('assets')}.  It starts a pipeline: nothing is
 * chained into it.
 */
public class RelationInputStep extends BaseStep<RelationInputStep.Parameters> {

  public static class Parameters {
    @ParameterField public Expression relation;

    public RealizationInput input;
  }

  public RelationInputStep(Engine engine) {
    // No inputs at all, since the step starts a pipeline.
    super(engine, Range.singleton(0), List.of());
  }

  @Override
  public String getId() {
    return "input";
  }

  @Override
  public ResultOrProblems<? extends Realized> realize(Parameters parameters) {
    RealizationInput input = parameters.input;
    // The expression must be constant: it is evaluated once, when the step is realized, not for
    // each tuple.
    return input.getRealizationContext().getExpressionRealizer().realizeConstant(parameters.relation)
        .flatMap(realized -> {
          Object value = realized.evaluateConstant();
          if (value instanceof Relation) {
            return ResultOrProblems.of((Relation) value);
          } else if (value instanceof String) {
            BindingContext context = input.getBindingContext();
            Bookmark bookmark = Bookmark.lookup((String) value, context);
            // The bookmark is marked used before it is resolved, so it is marked even when
            // resolving it fails.
            input.getExecutionContext().markUsed(bookmark);
            // Asks the engine's resolvers for a Relation specifically; their problems become the
            // step's.
            return engine.getBookmarkResolvers().resolve(bookmark, context, Relation.class);
          }
          // Any other value, such as a number, fails and names the expression's result type.
          return ResultOrProblems.failed(TypeProblems.get().mismatch(parameters.relation.toSource(),
              "a bookmark or a relation", realized.getResultType()));
        });
  }
}
