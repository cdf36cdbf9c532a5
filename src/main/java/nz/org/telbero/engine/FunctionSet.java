package nz.org.telbero.engine;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.engine.resource.Resource;

/**
 * The functions of a project, by id: those that expressions call by name and the operators, whose ids are their
 * symbols, such as {@code +}.
 */
public class FunctionSet extends IdentifiedCollection.Base<IdentifiedFunction> {

    public FunctionSet() {
        super(IdentifiedFunction.class);
    }

    public void addAll(Collection<? extends IdentifiedFunction> functions, Resource source) {
        functions.forEach(function -> add(function, source));
    }

    /**
     * Adds the functions before those already in the set.
     */
    public void insertFirst(Iterable<? extends IdentifiedFunction> functions) {
        Map<String, Reference<IdentifiedFunction>> following = new LinkedHashMap<>(references);
        references.clear();
        functions.forEach(this::add);
        following.forEach((id, reference) -> add(id, reference.getSource(), reference::getResult));
    }

    public void remove(String id) {
        references.remove(id);
    }
}
