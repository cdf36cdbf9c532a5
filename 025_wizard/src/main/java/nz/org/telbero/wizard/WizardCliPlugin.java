package nz.org.telbero.wizard;

import java.util.Collections;
import java.util.List;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.engine.plugin.Plugin;
import nz.org.telbero.engine.plugin.PluginDescriptor;
import nz.org.telbero.engine.spi.HasCliCommands;

public class WizardCliPlugin extends Plugin implements HasCliCommands {

    public WizardCliPlugin(PluginDescriptor pDescriptor) {
        super(pDescriptor);
    }

    @Override
    public List<Object> getCommands() {
        // The wizard is exposed only as this one CLI command.
        return Collections.singletonList(new WizardCommand());
    }

    @Override
    public List<Problem> initializeEngine(Engine engine) {
        // The plugin needs no engine setup, so initialization never reports problems.
        return Collections.emptyList();
    }
}
