package nz.org.telbero.engine.output;

import java.net.URI;

import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;

/**
 * Problems storing a pipeline's outputs.
 */
public interface OutputProblems extends ProblemFactory {

  static OutputProblems get() {
    return Problems.get(OutputProblems.class);
  }

  Problem noStoreFor(URI location);

  Problem outputExists(URI location);

  Problem formatNotWritable(String format);
}
