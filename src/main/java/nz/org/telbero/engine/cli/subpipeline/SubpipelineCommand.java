/*
 * Command group that holds the list and info subcommands.
 */
package nz.org.telbero.engine.cli.subpipeline;

import nz.org.telbero.engine.cli.StubCommand;
import picocli.CommandLine.Command;

@Command(name = "subpipeline", subcommands = {ListCommand.class, InfoCommand.class})
public class SubpipelineCommand extends StubCommand {}
