package nz.org.telbero.engine.pipeline;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import nz.org.telbero.pipeline.StepNamingPolicy;
import nz.org.telbero.rl.ast.PipelineDeclaration;
import nz.org.telbero.rl.ast.StepDefinition;

/**
 * The default approach to step naming requires that each step has no duplicate 
 * names. If a step has a name, it will be used as the step name, if not it will
 * use the step identifier. If this is also duplicated it will append a increasing counter
 * to the step identifier to ensure uniqueness.
 */
@AllArgsConstructor
public class DefaultStepNamingPolicy implements StepNamingPolicy {

    public static final DefaultStepNamingPolicy INSTANCE = new DefaultStepNamingPolicy();

    private final Set<String> taken;

    public DefaultStepNamingPolicy() {
        taken = Set.of();
    }
    
    @Override
    public Function<StepDefinition, String> getStepNameFunction(PipelineDeclaration decl) {
        IdentityHashMap<StepDefinition, String> map = new IdentityHashMap<>();
        Set<String> names = new HashSet<>(taken);
        
        // The first pass reserves every explicit name before any name is generated, so an unnamed
        // step can never take a name that a later step declares.
        decl.stepDefinitionIterator().forEachRemaining(sd -> {
            sd.getName().ifPresent(stepName -> {
                names.add(stepName);
            });
        });
        
        // do a 2nd pass to generate names if needed
        Iterator<StepDefinition> iter = decl.stepDefinitionIterator();
        while (iter.hasNext()) {
            StepDefinition step = iter.next();
            String name = step.getName().orElse(null);
            if (name == null) {
                // make a name that is not already taken
                name = step.getIdent();
                int index = 0;
                // The counter only grows until a free name is found. For ident "select" with
                // "select" and "select_1" taken, this gives "select_2".
                while(names.contains(name)) {
                    name = step.getIdent() + "_" + (++index);
                }
            }
            // Explicit names are added again here; the set ignores the repeat.
            names.add(name);
            map.put(step, name);
        }
        
        // Lookup is by object identity, so only the StepDefinition instances from this declaration
        // have names; any other instance maps to null.
        return sd -> map.get(sd);
       
    }
    
}
