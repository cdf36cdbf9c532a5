package nz.org.telbero.engine.function;

import java.util.function.Consumer;

import nz.org.telbero.engine.Project;
import nz.org.telbero.problem.Problem;

/**
 * A plugin that adds functions to each project.
 */
public interface FunctionProvider {

  /**
   * Adds functions to the project's function set, sending the problems met on the way to the sink.
   */
  void addFunctions(Project project, Consumer<Problem> problemSink);
}
