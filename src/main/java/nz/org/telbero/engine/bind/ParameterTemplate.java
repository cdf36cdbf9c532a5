package nz.org.telbero.engine.bind;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Value;
import lombok.With;

import nz.org.telbero.engine.Identified;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;

/**
 * Describes a parameter that models share: a project's {@code [parameter <id>]} section, or the
 * {@code param.<name>.<key>} keys of a model (see {@link nz.org.telbero.engine.ini.IniFileParameterBuilder}).
 */
@Value
@With
public class ParameterTemplate implements Identified {

    public static final ParameterTemplate EMPTY =
            new ParameterTemplate("", Optional.empty(), Optional.empty(), Set.of(), Optional.empty());

    String id;
    Optional<String> label;
    Optional<String> description;
    Set<ParameterProperty> properties;
    Optional<?> defaultValue;

    public Optional<ParameterProperty> getProperty(String keyword) {
        return properties.stream().filter(p -> p.getKeyword().equals(keyword)).findFirst();
    }

    /**
     * The problems with a value for the parameter: a value that does not bind to the kind its typed properties say.
     * An expression is checked by its constant value.
     */
    public List<Problem> validate(BindingContext context, Object given) {
        List<Problem> problems = new ArrayList<>();
        Object value = given;
        if (given instanceof Expression) {
            ResultOrProblems<RealizedExpression> realized =
                    context.getRealizationContext().getExpressionRealizer().realizeConstant((Expression) given);
            if (!realized.isPresent()) {
                return realized.getProblems();
            }
            value = realized.get().evaluateConstant();
        }
        for (ParameterProperty property : properties) {
            if (property instanceof TypedProperty && !((TypedProperty) property).getBindingClass().isInstance(value)) {
                try {
                    problems.addAll(context.bind(value, ((TypedProperty) property).getBindingClass()).getProblems());
                } catch (NoBindingAvailableException e) {
                    problems.add(ParamProblems.get().noBindingAvailable(value.getClass(),
                            ((TypedProperty) property).getBindingClass()));
                }
            }
        }
        return problems;
    }
}
