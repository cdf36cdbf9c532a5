package nz.org.telbero.engine.cli.model;

import nz.org.telbero.engine.cli.StubCommand;

import picocli.CommandLine.Command;

/**
 * Groups the commands that work on the project's models.
 */
@Command(name = "model", subcommands = RunCommand.class)
public class ModelCommand extends StubCommand {}
