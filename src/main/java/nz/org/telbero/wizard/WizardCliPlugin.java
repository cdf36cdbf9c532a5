/*
 * Plugs the wizard into the engine. It contributes a single CLI command, a new WizardCommand. When
 * the engine is initialised, it registers the wizard's model framework and two binders, then
 * reports no problems.
 */
package nz.org.telbero.wizard;

import java.util.Collections;
import java.util.List;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.engine.plugin.Plugin;
import nz.org.telbero.engine.plugin.PluginDescriptor;
import nz.org.telbero.engine.spi.HasCliCommands;
import nz.org.telbero.wizard.bind.CompositeBinder;
import nz.org.telbero.wizard.bind.PickQuestionSetBinder;

public class WizardCliPlugin extends Plugin implements HasCliCommands {

    public WizardCliPlugin(PluginDescriptor pDescriptor) {
        super(pDescriptor);
    }

    @Override
    public List<Object> getCommands() {
        return Collections.singletonList(new WizardCommand());
    }

    @Override
    public List<Problem> initializeEngine(Engine engine) {
        // The models that the wizard saves load through its model framework, which binds the
        // question sets picked in them.
        engine.getModelFrameworks().add(new WizardModelFramework(engine));
        // Both binders are appended to the engine's existing binder list, in this order.
        engine.getBinders().add(new PickQuestionSetBinder());
        engine.getBinders().add(new CompositeBinder());
        // An empty list tells the engine that initialising this plugin raised no problems.
        return Collections.emptyList();
    }
}
