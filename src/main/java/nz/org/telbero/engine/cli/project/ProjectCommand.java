/*
 * Hidden command group whose only subcommand is docs.
 */
package nz.org.telbero.engine.cli.project;

import nz.org.telbero.engine.cli.StubCommand;
import picocli.CommandLine.Command;

@Command(name = "project", subcommands = DocsCommand.class, hidden = true)
public class ProjectCommand extends StubCommand {}
