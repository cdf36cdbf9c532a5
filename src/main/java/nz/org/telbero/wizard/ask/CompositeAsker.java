/*
 * Asks each sub-question of a composite question in turn with the first asker that accepts it. The
 * raw answers are gathered into a map keyed by field name, and that map is then bound to the
 * question's type through the request. The first field left without a value ends the whole
 * question with that field's problems.
 */
package nz.org.telbero.wizard.ask;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nz.org.telbero.engine.i18n.TranslationContext;
import nz.org.telbero.engine.rl.FunctionCallPrototype;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.wizard.Answer;
import nz.org.telbero.wizard.Choice;
import nz.org.telbero.wizard.Composite;
import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.bld.IncrementalBuildState;

/**
 * Asks for a {@link Composite} value field by field: an attribute for an attribute field, one of the engine's
 * aggregate functions for a function field, and text for the others.  The unbound answer maps each field's name to
 * its answer as given.
 */
public class CompositeAsker extends BaseAsker {

    public CompositeAsker(TranslationContext translationContext) {
        super(translationContext);
    }

    @Override
    public boolean canAsk(IncrementalBuildState buildState, Question question) {
        return question.getParameterType().isAnnotationPresent(Composite.class);
    }

    @Override
    public ResultOrProblems<Answer.Response> ask(AskRequest request) {
        // The field map from askUnbound is bound to the question's parameter type, turning the
        // separate field answers into one object.
        return askUnbound(request).flatMap(request::bind);
    }

    @Override
    public ResultOrProblems<Object> askUnbound(AskRequest request) {
        IncrementalBuildState buildState = request.getBuildState();
        // Built for each request because the function choices come from the engine of this build
        // state. TextAsker accepts anything, so it must stay last.
        List<BaseAsker> askers = List.of(new AttributeAsker(translationContext),
                new ChoiceAsker<>(translationContext, FunctionCallPrototype.class,
                        question -> buildState.getProject().getEngine().getAggregateFunctions().getAll().stream()
                                .map(function -> new Choice<>(function.getId(), new FunctionCallPrototype(function.getId())))
                                .collect(Collectors.toList())),
                new TextAsker(translationContext));
        Map<String, Object> values = new LinkedHashMap<>();
        for (Question field : request.getQuestion().getSubQuestions()) {
            BaseAsker asker = askers.stream().filter(a -> a.canAsk(buildState, field)).findFirst().get();
            ResultOrProblems<Object> value = asker.askUnbound(
                    AskRequest.create(request.getCliPrompter(), buildState, field, request.getBackingData()));
            // Once one field fails, the later fields are not asked.
            if (!value.isPresent()) {
                return ResultOrProblems.failed(value.getProblems());
            }
            // Strips the question's name plus one separating character, so a field named
            // aggregate.fn under question aggregate gets the key fn. The LinkedHashMap keeps the
            // fields in asking order.
            values.put(field.getName().substring(request.getQuestion().getName().length() + 1), value.get());
        }
        return ResultOrProblems.of(values);
    }
}
