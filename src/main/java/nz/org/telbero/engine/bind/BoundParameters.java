package nz.org.telbero.engine.bind;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.Getter;

import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Values bound to a {@link ParameterSet}, the values given for names it does not declare, and the problems found
 * binding them.
 */
public class BoundParameters {

    @Getter private final ParameterSet boundTo;
    @Getter private final BindingContext context;
    @Getter private final Map<String, List<?>> valueMap;
    @Getter private final Map<String, List<?>> extraneous;
    @Getter private final List<Problem> validationProblems;

    public BoundParameters(ParameterSet boundTo, BindingContext context, Map<String, List<?>> valueMap,
            Map<String, List<?>> extraneous, List<Problem> validationProblems) {
        this.boundTo = boundTo;
        this.context = context;
        this.valueMap = valueMap;
        this.extraneous = extraneous;
        this.validationProblems = validationProblems;
    }

    /**
     * The values bound to the parameter, empty when none were.
     */
    public List<?> getValues(String parameterName) {
        return valueMap.getOrDefault(parameterName, Collections.emptyList());
    }

    /**
     * The first value bound to the parameter, or null.
     */
    public Object getValue(String parameterName) {
        List<?> values = getValues(parameterName);
        return values.isEmpty() ? null : values.get(0);
    }

    public boolean isValid() {
        return !Problem.hasErrors(validationProblems);
    }

    public BoundParameters withMoreProblems(List<Problem> problems) {
        List<Problem> all = new java.util.ArrayList<>(validationProblems);
        all.addAll(problems);
        return new BoundParameters(boundTo, context, valueMap, extraneous, all);
    }

    /**
     * Maps these parameters to a result, or fails with their problems when any of them is an error.
     */
    public <T> ResultOrProblems<T> flatMap(Function<BoundParameters, ResultOrProblems<T>> mapper) {
        if (!isValid()) {
            return ResultOrProblems.failed(validationProblems);
        }
        return mapper.apply(this).withMoreProblems(validationProblems);
    }
}
