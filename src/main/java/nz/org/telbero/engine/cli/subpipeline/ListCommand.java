/*
 * Lists the project's identified sub-pipelines as a table with one row per reference, showing its
 * id, its description in the terminal's locale and its location. The rows and column labels go to
 * Table.fromList, and the table is returned for the command to output.
 */
package nz.org.telbero.engine.cli.subpipeline;

import java.util.Arrays;
import java.util.List;

import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.Reference;
import nz.org.telbero.engine.cli.ApplicationCommand;
import nz.org.telbero.engine.cli.Table;
import nz.org.telbero.engine.pipeline.IdentifiedSubpipeline;
import picocli.CommandLine.Command;

@Command(name = "list")
public class ListCommand extends ApplicationCommand {

  @Override
  public Object doCommand(Project useProject) {
    // Every reference is listed, unsorted, including ones that failed to load. A failed one gets
    // an empty description.
    List<Reference<IdentifiedSubpipeline>> subpipelines =
        useProject.getIdentifiedSubpipelines().getReferences();

    // The id and description columns read each Reference directly, while the location column goes
    // through asPropertyWithProblems, whose lambda is given the loaded IdentifiedSubpipeline
    // instead of the Reference.
    return Table.fromList(
        subpipelines,
        IdentifiedSubpipeline.class,
        getMessages().getLabels(),
        Arrays.asList(
            Table.Property.of("id", Reference::getId),
            Table.Property.of(
                "description",
                r ->
                    r.getResult()
                        .map(is -> is.getDescription(getTerminal().getLocale()))
                        .orElse("")),
            asPropertyWithProblems(
                "location", is -> is.getSubpipeline().getLocation().toString())));
  }
}
