package nz.org.telbero.engine.bind;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.engine.Project;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.rl.RealizationContext;

/**
 * The context passed into the parameter binding exercise.
 */
public interface BindingContext {

    void validateBoundParameters(List<Parameter> parameters, Map<String, List<?>> bindings)
            throws InvalidBoundParametersException;
	
    @Deprecated
	public List<?> bindAll(Parameter parameter, List<?> values) throws ParameterBindingException;

    /**
     *  Bind the parameter to the string value, matching value to the parameter type, or throwing an
     *  error.
     */
    @Deprecated
	public Object bind(Parameter parameter, String value) throws ParameterBindingException;
	
	/**
	 * Bind a value to the given type, returning either the bound value or the problems encountered
	 */
	public <T> ResultOrProblems<T> bind(Object sourceValue, Class<T> expectedType);
	
    /**
     * Each value is bound on its own, so problems with one value do not stop the others. Results
     * keep the input order.
     */
    public default <T> List<ResultOrProblems<T>> bindAll(List<?> unboundValues, Class<T> expectedType) {
    	return unboundValues.stream()
    													.map(v -> bind(v, expectedType))
    													.collect(Collectors.toList());
    }	
    
    
    public default List<ResultOrProblems<?>> bindAll(List<?> unboundValues, Parameter parameter) {
    	return unboundValues.stream()
    													.map(v -> bind(v, parameter))
    													.collect(Collectors.toList());
    }
	
    /**
     * A failed binding comes back as problems grouped under this parameter. A missing binder
     * instead throws NoBindingAvailableException, which has the parameter attached before it is
     * rethrown so callers can report which one failed.
     */
    public default ResultOrProblems<?> bind(Object value, Parameter parameter) {
    	try {
	    	return bind(value, parameter.getType())
	    						.composeProblems((a,p) -> Problems.foundWith(parameter, p));
    	}
    	catch (NoBindingAvailableException ex) {
    		ex.setParameter(parameter);
    		throw ex; // rethrow with parameter set
    	}
    }
    

	public Optional<ParameterBinder> getBinder(Class<?> sourceType, Class<?> targetType);

	/**
	 * Adds a binder, tried before those already there.
	 */
	public void addBinder(ParameterBinder binder);
	
	public BindingContext withNewRelativeTo(URI parent);
	
	public Project getProject();
	
	public Engine getEngine();

	public URI getRelativeTo();
	public RealizationContext getRealizationContext();

}
