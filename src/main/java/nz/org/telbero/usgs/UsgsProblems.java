package nz.org.telbero.usgs;

import java.nio.file.Path;

import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.engine.problem.ProblemFactory;

/**
 * The problems that can occur when reading USGS ShakeMap data
 */
public interface UsgsProblems extends ProblemFactory {
	/**
	 * Returns the problem factory for this interface, which builds the problems declared below.
	 */
	static UsgsProblems get() {
		return Problems.get(UsgsProblems.class);
	}

	/**
	 * Problem indicating that a ShakeMap file couldn't be read.
	 * 
	 * @param attemptedPath the path to that file
	 */
	Problem badShakemap(Path attemptedPath);

	/**
	 * Problem indicating that the mean and standard deviation arrays within the
	 * HDF5 dataset have differing sizes.
	 */
	Problem datasetSizeMismatch();
}
