package nz.org.telbero.engine.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import nz.org.telbero.engine.bind.BoundParameters;
import nz.org.telbero.engine.bind.ParamProblems;
import nz.org.telbero.engine.bind.Parameter;
import nz.org.telbero.engine.model.Model;
import nz.org.telbero.engine.model.ModelFramework;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;

public abstract class BaseModelFramework implements ModelFramework {

    /**
     * Remove any 'required' problems for unsupplied parameters, so that
     * incomplete parameters are accepted.
     * 
     * @param bound
     * @return the remaining validation problems
     */
    private List<Problem> ignoreIncompleteParameters(BoundParameters bound) {
        List<Problem> invalidParms = new ArrayList<>();
        // Only the code of this template is compared below, so the parameter name given here does
        // not matter.
        Problem toIgnore = GeneralProblems.get().required("");
        for (Problem problem : bound.getValidationProblems()) {
            // Matching by code drops every 'required' problem, whatever parameter it names. All
            // other problems, errors included, are kept.
            if (!toIgnore.getCode().equals(problem.getCode())) {
                invalidParms.add(problem);
            }
        }
        return invalidParms;
    }

    /**
     * Extending ModelFramework implementations can use this as a shortcut
     * if they want incomplete parameters to be valid. The
     * modelBuilder function should just build the relevant model, knowing that
     * there's no validation to be done on the parameters.
     * 
     * @param modelParameters the parameters to fill in
     * @param modelBuilder    function to build up the final model
     * @return built model + problems, or problems
     */
    protected ResultOrProblems<Model> buildWithIncompleteParameters(BoundParameters modelParameters,
            Function<BoundParameters, Model> modelBuilder) {
        // A new list is returned, so adding the warning below leaves the bound parameters' own
        // problems untouched.
        List<Problem> problems = ignoreIncompleteParameters(modelParameters);
        // if there are supplied parameters that were not used, check if we should add a warning
        if (!modelParameters.getExtraneous().isEmpty() && shouldWarnOnUnusedParameters()) {
            // Declared parameter names go in as hints so the warning can point to the name that
            // was likely meant.
            problems.add(ParamProblems.get().ignoredWithHints(modelParameters.getExtraneous().keySet(),
                    modelParameters.getBoundTo().getDeclared().stream()
                            .map(Parameter::getName)
                            .collect(Collectors.toSet())));
        }

        // Any remaining error stops the builder from running. Warnings alone are still returned
        // alongside the built model.
        if (Problem.hasErrors(problems)) {
            return ResultOrProblems.failed(problems);
        } else {
            return ResultOrProblems.of(modelBuilder.apply(modelParameters))
                    .withMoreProblems(problems);
        }
    }

    /**
     * Decides whether there should be a warning when supplied parameters are
     * not used.
     * @return true to produce a warning if not all supplied parameters are consumed. Defaults to <code>true</code>.
     */
     protected boolean shouldWarnOnUnusedParameters() {
        // Subclasses override this to return false and drop the unused-parameter warning.
        return true;
    }

}
