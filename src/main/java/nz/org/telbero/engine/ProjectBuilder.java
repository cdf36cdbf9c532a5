package nz.org.telbero.engine;

import nz.org.telbero.problem.ResultOrProblems;

/**
 * Fills a new project from its configuration.
 */
public interface ProjectBuilder {

    ResultOrProblems<Project> init(DefaultProject project);
}
