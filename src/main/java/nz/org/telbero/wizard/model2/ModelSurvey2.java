package nz.org.telbero.wizard.model2;

import java.util.List;
import java.util.stream.Collectors;

import nz.org.telbero.engine.i18n.MessageSource;
import nz.org.telbero.rl.TokenTypes;
import nz.org.telbero.rl.ast.PropertyAccess;
import nz.org.telbero.rl.ast.StructDeclaration;
import nz.org.telbero.wizard.Answer;
import nz.org.telbero.wizard.Question;
import nz.org.telbero.wizard.bld.IncrementalBuildState;
import nz.org.telbero.wizard.bld.PipelineChange;
import nz.org.telbero.wizard.bld.change.NoChange;
import nz.org.telbero.wizard.bld.loc.ChangeLocation;
import nz.org.telbero.wizard.survey2.BasePhase;
import nz.org.telbero.wizard.survey2.BaseSurvey;

/**
 * The survey of a model: the {@code input} phase asks for the bookmark that the pipeline starts from; the
 * {@code report} phase, which can be skipped, groups its tuples by an attribute and aggregates others.  Its texts are
 * those of the {@code survey2} message bundle.
 */
public class ModelSurvey2 extends BaseSurvey {

    public ModelSurvey2(MessageSource messageSource) {
        super("model", messageSource, survey -> List.of(
                BasePhase.simple(survey, "input", false, qs -> qs.addQuestion(new Question("relation", String.class),
                        (buildState, answer) -> PipelineChange.append(ChangeLocation.END,
                                "input(" + TokenTypes.quoteText(answer.getValueAs(String.class)) + ")").apply(answer))),
                BasePhase.simple(survey, "report", true, qs -> qs
                        .addQuestion(new Question("by", PropertyAccess.class).withAnnotation("attribute", "comparable"),
                                (buildState, answer) -> new NoChange(answer))
                        .addQuestion(new Question("aggregate", StructDeclaration.class).withAnnotation("aggregation", "")
                                .atLeastOne(), ModelSurvey2::group))));
    }

    /**
     * {@code group(by: <by>, select: {<by>, <aggregates>})}, after the last step.
     */
    private static PipelineChange group(IncrementalBuildState buildState, Answer aggregates) {
        String by = buildState.getAnswerTo("report", "by", PropertyAccess.class).toSource();
        String members = aggregates.getValuesAs(StructDeclaration.class).stream()
                .flatMap(struct -> struct.getMembers().stream()).map(StructDeclaration.Member::toSource)
                .collect(Collectors.joining(", "));
        return PipelineChange.append(ChangeLocation.END,
                String.format("group(by: %s, select: {%s, %s})", by, by, members)).apply(aggregates);
    }
}
