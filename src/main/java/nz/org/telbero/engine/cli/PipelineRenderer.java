package nz.org.telbero.engine.cli;

import java.util.Formatter;
import java.util.Locale;
import java.util.stream.Collectors;

import nz.org.telbero.engine.i18n.Messages;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.RealizedStep;
import nz.org.telbero.problem.Problem;

/**
 * Prints a realized pipeline in detail: each step with its kind, the steps it reads from, the type it produces and
 * its problems, then the pipeline's own problems.
 */
public interface PipelineRenderer {

  default void printPipeline(RealizedPipeline pipeline, Formatter out, Messages messages, Locale locale) {
    for (RealizedStep step : pipeline.getRealizedSteps()) {
      out.format(locale, "%s (%s)%n", step.getName(), step.getImplementation().getId());
      if (step.hasDependencies()) {
        out.format(locale, "  from: %s%n",
            step.getDependencies().stream().map(RealizedStep::getName).collect(Collectors.joining(", ")));
      }
      out.format(locale, "  produces: %s%n", step.getProduces());
      for (Problem problem : step.getProblems()) {
        out.format(locale, "  %s%n", messages.renderProblem(problem));
      }
    }
    for (Problem problem : pipeline.getProblems()) {
      out.format(locale, "%s%n", messages.renderProblem(problem));
    }
  }
}
