package nz.org.telbero.engine.model;

import nz.org.telbero.engine.Identified;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.bind.BoundParameters;
import nz.org.telbero.engine.bind.ParameterSet;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * A kind of model: a project's {@code [model x]} section names one with {@code framework = <id>}, and the other keys
 * of the section are bound to its build parameters.
 */
public interface ModelFramework extends Identified {

	ParameterSet getBuildParameterSet();

	ResultOrProblems<Model> build(Project project, BoundParameters buildWith);
}
