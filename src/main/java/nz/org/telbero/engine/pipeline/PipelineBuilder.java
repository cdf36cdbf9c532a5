/*
 * Holds the problem codes used when building pipelines. One of them marks a missing sub-pipeline
 * step, and the class itself only extends the expression parser.
 */
package nz.org.telbero.engine.pipeline;

import nz.org.telbero.problem.ProblemCode;
import nz.org.telbero.rl.ExpressionParser;

public class PipelineBuilder extends ExpressionParser {

  public PipelineBuilder() {
    super();
  }
  
  public static enum ProblemCodes implements ProblemCode {
    
    KEYWORD_REQUIRED,
    STEP_PARAMETER_UNKNOWN,
    STEP_REDEFINITION,
    UNUSED_STEP_REFERENCE,
    UNUSED_NAMED_INPUT,
    /**
     * A sub-pipeline step was expected but was not present
     */
    SUB_PIPELINE_REQUIRED;
  }
  
}
