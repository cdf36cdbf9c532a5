package nz.org.telbero.engine.bind;

/**
 * A binder whose id is its class name, and that binds text through {@link #bindValue}.
 */
public abstract class BaseBinder implements ParameterBinder {

    @Override
    public String getId() {
        return getClass().getName();
    }

    @Override
    public Object bind(BindingContext context, Parameter parameter, String value) throws ParameterBindingException {
        return bindValue(context, value, parameter.getType())
                .orElseThrow(problems -> new ParameterBindingException(parameter, problems));
    }
}
