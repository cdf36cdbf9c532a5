/*
 * Renders the project's documentation as Markdown: a top heading with the configured project
 * description, then a section for each resolved sub-pipeline with its localized description and a
 * table of its parameters. Sub-pipeline references with no result are dropped and the rest are
 * sorted by id, so the output order is stable across runs. Every section is appended to one
 * MarkdownHelper in order, and its built output is what the command returns.
 */
package nz.org.telbero.engine.cli.project;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.Reference;
import nz.org.telbero.engine.cli.ApplicationCommand;
import nz.org.telbero.engine.cli.MarkdownHelper;
import nz.org.telbero.engine.cli.Table;
import nz.org.telbero.engine.pipeline.IdentifiedSubpipeline;
import nz.org.telbero.engine.pipeline.PipelineParameter;
import picocli.CommandLine.Command;

@Command(name = "docs")
public class DocsCommand extends ApplicationCommand {

  @Override
  public Object doCommand(Project useProject) {
    MarkdownHelper markdown = new MarkdownHelper();

    markdown.addHeading("Project");

    // A missing project section, a missing description key or an absent value all fall back to an
    // empty string; problems on a present value are ignored.
    String projectDescription =
        useProject
            .getConfig()
            .getSection("project")
            .flatMap(s -> s.getOne("description"))
            .filter(rop -> rop.isPresent())
            .map(rop -> rop.getWithProblemsIgnored())
            .orElse("");
    markdown.addNestedContent(projectDescription);

    markdown.addHeading("Sub-pipelines", 2);

    // Only references that resolved to a result are kept, and sorting by id puts, for example,
    // "alpha" before "beta".
    List<Reference<IdentifiedSubpipeline>> subpipelines =
        useProject.getIdentifiedSubpipelines().getReferences().stream()
            .filter(r -> r.getResult().isPresent())
            .sorted((a, b) -> a.getId().compareTo(b.getId()))
            .toList();
    // The sub-pipelines heading is still written when the list is empty, with this note under it.
    if (subpipelines.isEmpty()) {
      markdown.addLine("None found");
    }
    for (Reference<IdentifiedSubpipeline> ref : subpipelines) {
      IdentifiedSubpipeline subpipeline = ref.getResult().getWithProblemsIgnored();

      markdown.addHeading(inBackticks(ref.getId()), 3);

      // The description is chosen for the terminal's locale; a null or blank one adds no content.
      String description = subpipeline.getDescription(getTerminal().getLocale());
      if (description != null && !description.isBlank()) {
        markdown.addNestedContent(description);
      }

      markdown.addHeading("Parameters", 4);
      List<PipelineParameter> parameters = subpipeline.getSubpipeline().getParameters();
      // The continue skips only this sub-pipeline's table, so the loop goes on to the next one.
      if (parameters.isEmpty()) {
        markdown.addLine("None found");
        continue;
      }

      Table table =
          Table.fromList(
              parameters,
              PipelineParameter.class,
              getMessages().getLabels(),
              Arrays.asList(
                  Table.Property.of("name", mp -> inBackticks(mp.getName())),
                  Table.Property.of("description", mp -> mp.getDescription()),
                  Table.Property.of(
                      "default",
                      mp -> {
                        // A parameter with a default shows that value's source form in backticks;
                        // one without a default is marked as required.
                        if (mp.hasDefaultValue()) {
                          return inBackticks(mp.getValue().toSource());
                        } else {
                          return "(required)";
                        }
                      })));

      // The fallback text is handed to addTable, though the list is never empty at this point.
      markdown.addTable(table, Optional.of("No parameters"));
    }

    return markdown.build();
  }

  private String inBackticks(String toQuote) {
    return "`" + toQuote + "`";
  }
}
