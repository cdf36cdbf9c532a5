/*
 * Looks up one sub-pipeline by the id given on the command line and returns a table of its
 * parameters. Each row shows the parameter's name, its description and either its default value in
 * source form or "(required)".
 */
package nz.org.telbero.engine.cli.subpipeline;

import java.util.Arrays;
import java.util.List;

import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.cli.ApplicationCommand;
import nz.org.telbero.engine.cli.Table;
import nz.org.telbero.engine.pipeline.IdentifiedSubpipeline;
import nz.org.telbero.engine.pipeline.PipelineParameter;
import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "info")
public class InfoCommand extends ApplicationCommand {

  /**
   * Exactly one positional argument, at index 0, must be given.
   */
  @Parameters(arity = "1", index = "0")
  public String subpipelineId;

  @Override
  public Object doCommand(Project useProject) {
    IdentifiedSubpipeline subpipeline =
        (IdentifiedSubpipeline)
            getObject(useProject.getIdentifiedSubpipelines(), subpipelineId, getTerminal());

    List<PipelineParameter> parameters = subpipeline.getSubpipeline().getParameters();

    // Unlike the docs output, names and defaults here are not wrapped in backticks.
    return Table.fromList(
        parameters,
        PipelineParameter.class,
        getMessages().getLabels(),
        Arrays.asList(
            Table.Property.of("name", PipelineParameter::getName),
            Table.Property.of("description", mp -> mp.getDescription()),
            Table.Property.of(
                "default",
                mp -> {
                  return mp.hasDefaultValue() ? mp.getValue().toSource() : "(required)";
                })));
  }
}
