package nz.org.telbero.wizard;

import lombok.Getter;

import nz.org.telbero.engine.bind.Parameter;
import nz.org.telbero.engine.bind.ParameterTemplate;
import nz.org.telbero.engine.model.ModelParameter;
import nz.org.telbero.wizard.bld.IncrementalBuildState;

/**
 * A parameter of a wizard model: one saved answer, with the question it answers and the build state it was given
 * in.
 */
public class WizardModelParameter extends ModelParameter {

    @Getter private final Question question;
    @Getter private final IncrementalBuildState buildState;

    public WizardModelParameter(Parameter parameter, Question question, IncrementalBuildState buildState) {
        super(parameter, ParameterTemplate.EMPTY);
        this.question = question;
        this.buildState = buildState;
    }
}
