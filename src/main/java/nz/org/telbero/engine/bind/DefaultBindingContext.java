package nz.org.telbero.engine.bind;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Binds values with the binders added to it, then those of the engine.  Relative locations resolve against the
 * project's root location unless another is given.
 */
public class DefaultBindingContext implements BindingContext {

    /**
     * The binders every engine has (the defaults plugin adds them).
     */
    public static final List<ParameterBinder> DEFAULT_BINDERS =
            List.of(new TextBinder(), new SelfDescribingScalarDataBinder(), new ExpressionBinder(),
                    new IdentifiedBinder());

    @Getter private final Project project;
    @Getter private final URI relativeTo;
    private final LinkedList<ParameterBinder> binders;

    /**
     * Problems of binding come back with each result, so the sink is not needed here.
     */
    public DefaultBindingContext(Project project, ProblemSink problemSink) {
        this(project, project.getConfig().getRootLocation(), new LinkedList<>());
    }

    private DefaultBindingContext(Project project, URI relativeTo, LinkedList<ParameterBinder> binders) {
        this.project = project;
        this.relativeTo = relativeTo;
        this.binders = binders;
    }

    @Override
    public Engine getEngine() {
        return project.getEngine();
    }

    @Override
    public RealizationContext getRealizationContext() {
        return project.newRealizationContext();
    }

    @Override
    public void addBinder(ParameterBinder binder) {
        binders.addFirst(binder);
    }

    @Override
    public Optional<ParameterBinder> getBinder(Class<?> sourceType, Class<?> targetType) {
        List<ParameterBinder> all = new ArrayList<>(binders);
        all.addAll(getEngine().getBinders().getAll());
        return all.stream().filter(b -> b.canBind(sourceType, targetType)).findFirst();
    }

    /**
     * The value itself when it already is of the expected type, else what a binder makes of it.
     *
     * @throws NoBindingAvailableException when no binder turns the value's class into the expected type
     */
    @Override
    public <T> ResultOrProblems<T> bind(Object sourceValue, Class<T> expectedType) {
        if (expectedType.isInstance(sourceValue)) {
            return ResultOrProblems.of(expectedType.cast(sourceValue));
        }
        return getBinder(sourceValue.getClass(), expectedType)
                .orElseThrow(() -> new NoBindingAvailableException(sourceValue.getClass(), expectedType))
                .bindValue(this, sourceValue, expectedType);
    }

    @Override
    public List<?> bindAll(Parameter parameter, List<?> values) throws ParameterBindingException {
        List<Object> bound = new ArrayList<>();
        for (Object value : values) {
            bound.add(bind(value, parameter).orElseThrow(ps -> new ParameterBindingException(parameter, ps)));
        }
        return bound;
    }

    @Override
    public Object bind(Parameter parameter, String value) throws ParameterBindingException {
        return bindAll(parameter, List.of(value)).get(0);
    }

    @Override
    public void validateBoundParameters(List<Parameter> parameters, Map<String, List<?>> bindings)
            throws InvalidBoundParametersException {
        List<Problem> problems = new ParameterSet(parameters).bind(this, bindings).getValidationProblems();
        if (Problem.hasErrors(problems)) {
            throw new InvalidBoundParametersException(problems.get(0));
        }
    }

    @Override
    public BindingContext withNewRelativeTo(URI parent) {
        return new DefaultBindingContext(project, parent, binders);
    }
}
