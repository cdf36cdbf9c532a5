/*
 * Presents the command line program as the plugin "cli". Its one feature hands Main fresh project,
 * subpipeline and model command groups, which Main adds as sub-commands.
 */
package nz.org.telbero.engine.cli;

import java.util.List;

import nz.org.telbero.engine.cli.model.ModelCommand;
import nz.org.telbero.engine.cli.project.ProjectCommand;
import nz.org.telbero.engine.cli.subpipeline.SubpipelineCommand;
import nz.org.telbero.engine.plugin.Plugin;
import nz.org.telbero.engine.plugin.PluginDescriptor;
import nz.org.telbero.engine.spi.HasCliCommands;

/**
 * The command line program as a plugin: it hands over the core commands.
 */
public class CliPlugin extends Plugin implements HasCliCommands {

  public static final PluginDescriptor DESCRIPTOR = new PluginDescriptor("cli", CliPlugin.class);

  public CliPlugin(PluginDescriptor descriptor) {
    super(descriptor);
  }

  @Override
  public List<Object> getCommands() {
    return List.of(new ProjectCommand(), new SubpipelineCommand(), new ModelCommand());
  }
}
