package nz.org.telbero.wizard;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import nz.org.telbero.engine.bind.Parameter;
import nz.org.telbero.wizard.bld.IncrementalBuildState;
import nz.org.telbero.wizard.bld.loc.ChangeLocation;
import nz.org.telbero.wizard.survey2.BackingData;
import nz.org.telbero.wizard.survey2.Choices;
import nz.org.telbero.wizard.survey2.PickQuestionSet;

/**
 * A question of a survey: its answers are bound to its parameter type, as many as its arity allows.  Annotations
 * (such as {@code attribute=numeric}) tell the askers what kind of answer fits.  Its id is
 * {@code <question set id>.<name>}, and questions are equal when their ids are.
 */
@AllArgsConstructor
public class Question {

    @Getter private final String name;
    @Getter private final Class<?> parameterType;
    @Getter private final QuestionSet questionSet;
    @Getter private final Range<Integer> arity;
    private final Map<String, String> annotations;
    /**
     * The step whose output is this question's input: the end of the pipeline.
     */
    @Getter private final ChangeLocation changeLocation;

    public Question(String name, Class<?> parameterType) {
        this(name, parameterType, null, Range.singleton(1), Collections.emptyMap(), ChangeLocation.END);
    }

    public Question optionalOne() {
        return new Question(name, parameterType, questionSet, Range.closed(0, 1), annotations, changeLocation);
    }

    /**
     * This question taking one answer or more.
     */
    public Question atLeastOne() {
        return new Question(name, parameterType, questionSet, Range.atLeast(1), annotations, changeLocation);
    }

    public Question inSet(QuestionSet newQuestionSet) {
        return new Question(name, parameterType, newQuestionSet, arity, annotations, changeLocation);
    }

    public Question withType(Class<?> newType) {
        return new Question(name, newType, questionSet, arity, annotations, changeLocation);
    }

    public Question withAnnotation(String key, String value) {
        return new Question(name, parameterType, questionSet, arity,
                ImmutableMap.<String, String>builder().putAll(annotations).put(key, value).build(), changeLocation);
    }

    public String getId() {
        return questionSet == null ? name : questionSet.getId() + "." + name;
    }

    public Survey getSurvey() {
        return questionSet.getSurvey();
    }

    public boolean isSingleValueQuestion() {
        return arity.hasUpperBound() && arity.upperEndpoint() <= 1;
    }

    public boolean isRequired() {
        return arity.lowerEndpoint() > 0;
    }

    /**
     * No question of the surveys here is hidden: each is asked when its turn comes.
     */
    public boolean isHidden() {
        return false;
    }

    public boolean hasAnnotation(String key) {
        return annotations.containsKey(key);
    }

    public boolean hasAnnotationWithValue(String key, String value) {
        return value.equals(annotations.get(key));
    }

    /**
     * For a {@link Composite} parameter type, a question for each of its {@link CompositeField}s, in their order,
     * named {@code <name>.<field>} and annotated with the field's tag.
     */
    public List<Question> getSubQuestions() {
        List<Question> subQuestions = new ArrayList<>();
        if (parameterType.isAnnotationPresent(Composite.class)) {
            for (Field field : parameterType.getFields()) {
                CompositeField tag = field.getAnnotation(CompositeField.class);
                if (tag != null) {
                    Question sub = new Question(name + "." + field.getName(), field.getType()).inSet(questionSet);
                    subQuestions.add(tag.tagKey().isEmpty() ? sub : sub.withAnnotation(tag.tagKey(), tag.tagValue()));
                }
            }
        }
        return subQuestions;
    }

    public Optional<Question> getSubQuestion(String fieldName) {
        return getSubQuestions().stream().filter(q -> q.getName().equals(name + "." + fieldName)).findFirst();
    }

    /**
     * The options the survey gives for the answer, a question set to pick being labelled with its description and
     * chosen by its id.
     */
    public List<Choice<?>> getChoices(IncrementalBuildState buildState) {
        return getSurvey().getBackingData(buildState, this).isA(Choices.class)
                .map(choices -> choices.getChoices().stream().map(option -> {
                    if (option instanceof PickQuestionSet) {
                        String id = ((PickQuestionSet) option).getQuestionSetId();
                        String label = getSurvey().getMessageSource().getMessage(id + ".description", Locale.getDefault())
                                .orElse(id);
                        return new Choice<Object>(label, id, option);
                    }
                    return new Choice<Object>(option.toString(), option);
                }).collect(Collectors.<Choice<?>>toList()))
                .orElse(Collections.emptyList());
    }

    public BackingData getBackingData(IncrementalBuildState buildState) {
        return BackingData.empty(parameterType);
    }

    /**
     * A parameter named by the id, of the parameter type, taking as many values as the question does answers.
     */
    public Parameter toParameter() {
        return new Parameter(getId(), parameterType, Optional.empty(), Optional.empty(), arity.lowerEndpoint(),
                arity.hasUpperBound() ? arity.upperEndpoint() : Integer.MAX_VALUE);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Question && ((Question) other).getId().equals(getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
