package nz.org.telbero.wizard.ask;

import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.i18n.TranslationContext;
import nz.org.telbero.rl.ast.StructDeclaration;
import nz.org.telbero.wizard.Answer;
import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.bld.IncrementalBuildState;

/**
 * Asks for an attribute, an aggregation function and a result name, and answers with the
 * resulting aggregation expression.
 * TODO: remove this once we implement question groups
 */
public class AggregationExpressionAsker extends BaseAsker {

    private final CompositeAsker compositeAsker;

    public AggregationExpressionAsker(TranslationContext translationContext) {
        super(translationContext);
        compositeAsker = new CompositeAsker(translationContext);
    }
    
    @Override
    public boolean canAsk(IncrementalBuildState buildState, Question question) {
        // Only struct-declaration questions that carry the aggregation annotation are handled
        // here.
        return StructDeclaration.class.isAssignableFrom(question.getParameterType()) &&
               question.hasAnnotation("aggregation");
    }
    
    @Override
    public ResultOrProblems<Answer.Response> ask(AskRequest input) {
        final IncrementalBuildState state = input.getBuildState();

        // Temporarily override the question type to an aggregation attribute
        Question clonedQuestion = input.getQuestion().withType(AggregationExpression.class);
        // Delegate to the composite asker
        return compositeAsker.askUnbound(AskRequest.create(
            input.getCliPrompter(), 
            state,
            clonedQuestion,
            input.getBackingData()))
        .flatMap(unbound -> Answer.bind(state.getBindingContext(), clonedQuestion, unbound)) // bind using the cloned question
        .map(Answer.Response::getBoundValue)
        .map(AggregationExpression.class::cast) // the cloned question binds to an AggregationExpression
        // convert the composite type back into a string
        .flatMap(composite -> Answer.bind(state.getBindingContext(), input.getQuestion(), composite.toSource()));
    }
}
