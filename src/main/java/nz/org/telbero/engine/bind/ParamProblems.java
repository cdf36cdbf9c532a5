package nz.org.telbero.engine.bind;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.engine.problem.SeverityLevel;

/**
 * Interface for reporting problems to do with the configuration for and/or binding of parameters and values
 * to their Parameter definitions.
 * 
 */
public interface ParamProblems extends ProblemFactory {

    /**
     * Gets the factory instance from Problems.get. The methods below build problems and return
     * them rather than reporting them.
     */
    public static ParamProblems get() {
        return Problems.get(ParamProblems.class);
    }
    
    public Problem applyingDefault(String paramName, Object defaultValue);

    public Problem mutuallyExclusive(String paramName, String conflictingParamNames);
    
    public Problem wrongNumberGiven(String paramName, String desc, int number);
    
    public Problem oneOfTheseRequired(List<String> paramNames);
    
    /**
     * Varargs convenience that goes through the instance from get().
     */
    public static Problem oneOfTheseRequired(String...paramNames) {
    	return get().oneOfTheseRequired(Arrays.asList(paramNames));
    }
    
    public Problem invalidFor(Object name);    
    
    /**
     * Ignored input is marked as a warning instead of taking the factory's default severity.
     */
    @SeverityLevel(Problem.Severity.WARNING)
    public Problem ignored(String line);

    /**
     * Values were given for parameters that are not declared; the declared ones are hints to what was meant.
     */
    @SeverityLevel(Problem.Severity.WARNING)
    public Problem ignoredWithHints(Set<String> ignored, Collection<String> declared);
    
    public Problem noBindingAvailable(Class<?> sourceType, Class<?> targetType);
    public Problem noBindingAvailableForParameter(Parameter parameter, Class<?> sourceType, Class<?> targetType);

	
}
