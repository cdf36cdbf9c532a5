package nz.org.telbero.defaults.classifier;

import nz.org.telbero.engine.function.FunctionFramework;

/**
 * Functions written as classifier text, in {@code .txt} files that a project lists under {@code [project]
 * functions} (see {@link ClassifierFunction}).
 */
public class ClassifierFunctionFramework implements FunctionFramework {

    @Override
    public String getId() {
        return "classifier";
    }
}
