package nz.org.telbero.engine;

import java.util.ArrayList;
import java.util.List;

import nz.org.telbero.engine.plugin.Plugin;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Fills a project from its config, then lets each plugin add to it.
 */
public class DefaultProjectBuilder implements ProjectBuilder {

  @Override
  public ResultOrProblems<Project> init(DefaultProject project) {
    List<Problem> problems = new ArrayList<>();
    for (Plugin plugin : project.getEngine().getPlugins()) {
      problems.addAll(plugin.initializeProject(project, project.getEngine()));
    }
    return ResultOrProblems.of(project, problems);
  }
}
