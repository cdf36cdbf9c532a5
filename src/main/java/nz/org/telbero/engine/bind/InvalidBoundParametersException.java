package nz.org.telbero.engine.bind;

import nz.org.telbero.problem.Problem;
import nz.org.telbero.engine.TelberoException;

/**
 * Exception thrown when a set of bound parameters is invalid
 * 
 */
public class InvalidBoundParametersException extends TelberoException {

	private static final long serialVersionUID = 2233243081904803366L;
    
    /**
     * Exception with a message
     */
    @Deprecated
	public InvalidBoundParametersException(String comment)  {
		// Message-only form. The Problem constructor lets the failure carry a structured problem
		// instead.
		super(comment);

	}

    /**
     * Exception with a problem
     */
    public InvalidBoundParametersException(Problem problem)  {
        super(problem);

    }


}
