/*
 * Turns a model section into a runnable pipeline in two stages. build binds the template key,
 * rejects any other key that names no parameter of that template, and keeps the remaining raw
 * values alongside the template. realize binds those values against the template's parameter set
 * in the execution context, then asks the template for a pipeline. Validation exceptions and
 * pipeline failures come back as failed results rather than being thrown.
 */
package nz.org.telbero.engine.defaults;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.bind.BoundParameters;
import nz.org.telbero.engine.bind.JavaParameterSet;
import nz.org.telbero.engine.bind.Parameter;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.model.DefaultOutputOptions;
import nz.org.telbero.engine.model.Model;
import nz.org.telbero.engine.model.ModelFramework;
import nz.org.telbero.engine.model.ModelTemplate;
import nz.org.telbero.engine.model.ModelValidationException;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Models made from the project's model templates: {@code template = <id>} names the template, and the other keys
 * of the model's section are values for the template's parameters, bound when the model is realized.
 */
public class JavaModelFramework implements ModelFramework {

    /**
     * Template is the only declared field, so every other key of the section is left extraneous
     * and becomes a template value.
     */
    public static class Params {
        @ParameterField public ModelTemplate template;
    }

    @Getter
    private final JavaParameterSet<Params> buildParameterSet = JavaParameterSet.fromBindingClass(Params.class);

    @Override
    public String getId() {
        return "java";
    }

    @Override
    public ResultOrProblems<Model> build(Project project, BoundParameters buildWith) {
        return buildWith.flatMap(bound -> {
            ModelTemplate template = buildParameterSet.bindToObject(bound).getBoundToObject().template;
            // Only the names are checked here; the values stay unbound until realize. For example,
            // template = t with foo = 1, where t has no foo parameter, gives one no-such-parameter
            // problem, reported as found with t's id.
            List<Problem> unknown = bound.getExtraneous().keySet().stream()
                    .filter(name -> !template.getParameterSet().contains(name))
                    .map(name -> GeneralProblems.get().noSuchObjectExists(name, Parameter.class)).collect(Collectors.toList());
            if (!unknown.isEmpty()) {
                return ResultOrProblems.failed(Problems.foundWith(ModelTemplate.class, template.getId(),
                        unknown.toArray(new Problem[0])));
            }
            return ResultOrProblems.of(new TemplateModel(template, bound.getExtraneous()));
        });
    }

    private class TemplateModel implements Model {

        private final ModelTemplate template;
        /**
         * Raw values keyed by parameter name; realize binds them again on each call, so binding
         * errors in them appear only then.
         */
        private final Map<String, List<?>> values;

        TemplateModel(ModelTemplate template, Map<String, List<?>> values) {
            this.template = template;
            this.values = values;
        }

        @Override
        public ModelFramework getFramework() {
            return JavaModelFramework.this;
        }

        @Override
        public ResultOrProblems<RealizedPipeline> realize(ExecutionContext context) {
            return template.getParameterSet().bind(context.getBindingContext(), values).flatMap(bound -> {
                RealizedPipeline realized;
                try {
                    realized = template.createPipeline(bound, DefaultOutputOptions.NONE, context);
                } catch (ModelValidationException e) {
                    return ResultOrProblems.failed(e.getProblem());
                }
                // A pipeline with failures is returned as failed; otherwise its warnings go to the
                // context's problem sink before it is returned.
                if (realized.hasFailures()) {
                    return ResultOrProblems.failed(realized.getFailures());
                }
                return ResultOrProblems.of(realized.drainWarnings(context.getProblemSink()));
            });
        }
    }
}
