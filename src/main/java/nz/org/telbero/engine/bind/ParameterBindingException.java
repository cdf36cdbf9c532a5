package nz.org.telbero.engine.bind;

import java.util.List;

import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.engine.TelberoException;

/**
 * Exception thrown when we have been asked to bind something that can't be bound
 * as prescribed by our parameter-object  
 * 
 */
public class ParameterBindingException extends TelberoException {

	private Parameter modelParameter;
	
    /**
     * Exception with a comment, there's nothing special about it.
     */
    public ParameterBindingException(Parameter param, String comment, Object ...args)  {
    	
        // comment is a String.format pattern, so a literal '%' must be written as '%%' or
        // formatting throws.
        super(String.format(comment, args));
		this.modelParameter = param;
    }

    /**
     * Exception with problems
     */
    public ParameterBindingException(Parameter param, List<Problem> problems)  {
    	
        super(Problems.foundWith(param, problems));
        this.modelParameter = param;
    }

    /**
     * Exception with a problem
     */
    public ParameterBindingException(Parameter param, Problem problem)  {
    	
        super(problem);
        this.modelParameter = param;
    }
	
	public Problem getProblem() {
	    Problem fromSuper = super.getProblem();
	    if (fromSuper == null) {
	        // Exceptions built from a message alone carry no problem. One is made from the message
	        // so that callers always get a non-null problem.
	        return Problem.error("%s", getMessage());
	    }
		return fromSuper;
	}

	public Parameter getModelParameter() {
		return modelParameter;
	}

}
