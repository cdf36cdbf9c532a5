/*
 * Holds named parameters in declaration order and binds a map of raw values against them into a
 * BoundParameters. Binding collects every problem instead of stopping at the first, so one call
 * reports all missing, miscounted and unbindable values.
 */
package nz.org.telbero.engine.bind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Declared parameters, by name, that values can be bound to.
 */
public class ParameterSet {

    /**
     * Insertion-ordered, so binding follows the given order; a repeated name keeps its first
     * position but holds the later parameter.
     */
    private final Map<String, Parameter> declared = new LinkedHashMap<>();

    public ParameterSet(Collection<Parameter> parameters) {
        parameters.forEach(p -> declared.put(p.getName(), p));
    }

    public Collection<Parameter> getDeclared() {
        return declared.values();
    }

    public boolean contains(String name) {
        return declared.containsKey(name);
    }

    public Optional<Parameter> get(String name) {
        return Optional.ofNullable(declared.get(name));
    }

    /**
     * Binds the values given for each declared parameter (or its defaults) to the parameter's type.  Missing required
     * values, a wrong number of values and values that do not bind become validation problems; values for names that
     * are not declared are kept as extraneous.
     */
    public BoundParameters bind(BindingContext context, Map<String, List<?>> unbound) {
        Map<String, List<?>> bound = new LinkedHashMap<>();
        // Starts as a copy of everything given, and each declared name is removed in turn, so what
        // remains is undeclared and the caller's map is unchanged.
        Map<String, List<?>> extraneous = new LinkedHashMap<>(unbound);
        List<Problem> problems = new ArrayList<>();
        for (Parameter parameter : declared.values()) {
            List<?> values = extraneous.remove(parameter.getName());
            if (values == null || values.isEmpty()) {
                // A missing or empty list falls back to the defaults, which may themselves be
                // empty.
                values = parameter.getDefaultValues(context);
            }
            if (values.isEmpty() && !parameter.isOptional()) {
                problems.add(GeneralProblems.get().required(parameter.getName()));
                // A skipped parameter gets no entry in the bound map, so getValues returns an
                // empty list for it.
                continue;
            }
            if (!parameter.hasCorrectArity(values.size())) {
                problems.add(ParamProblems.get().wrongNumberGiven(parameter.getName(), parameter.getArity(), values.size()));
                continue;
            }
            List<Object> boundValues = new ArrayList<>();
            for (Object value : values) {
                // A value that fails to bind is left out, so the bound list can be shorter than
                // the given one; validation runs only on values that bound.
                try {
                    ResultOrProblems<?> result = context.bind(value, parameter);
                    result.ifPresent(boundValues::add);
                    problems.addAll(result.getProblems());
                    result.ifPresent(v -> problems.addAll(parameter.validate(context, v)));
                } catch (NoBindingAvailableException e) {
                    // A missing binder fails only this value; the remaining values and parameters
                    // are still bound.
                    problems.add(Problems.foundWith(parameter, ParamProblems.get()
                            .noBindingAvailableForParameter(parameter, value.getClass(), parameter.getType())));
                }
            }
            bound.put(parameter.getName(), boundValues);
        }
        return new BoundParameters(this, context, bound, extraneous, problems);
    }
}
