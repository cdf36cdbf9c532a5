/*
 * Declares the OGR problem factory; callers get an instance through get(), which passes this
 * interface's class to Problems.get.
 */
package nz.org.telbero.ogr;

import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;

public interface OgrProblems extends ProblemFactory {
  
  static OgrProblems get() {
    return Problems.get(OgrProblems.class);
  }

  Problem gdalNotInstalled();
}
