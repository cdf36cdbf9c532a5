package nz.org.telbero.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import nz.org.telbero.problem.Problem;

/**
 * Holds identified collections and finds the one for a class of object.
 */
public class DefaultIdentifiedLocator {

    private final Map<Class<?>, IdentifiedCollection<?>> collections = new LinkedHashMap<>();

    protected <C extends IdentifiedCollection<?>> C put(C collection) {
        registerCollection(collection);
        return collection;
    }

    public void registerCollection(IdentifiedCollection<?> collection) {
        collections.put(collection.getCollectionClass(), collection);
    }

    protected Iterable<IdentifiedCollection<?>> getCollections() {
        return collections.values();
    }

    /**
     * The collection of objects of the given class.
     *
     * @throws NoSuchObjectException when there is none
     */
    @SuppressWarnings("unchecked")
    public <T extends Identified> IdentifiedCollection<T> getCollectionByClass(Class<T> objectClass) {
        IdentifiedCollection<T> collection = (IdentifiedCollection<T>) collections.get(objectClass);
        if (collection == null) {
            throw new NoSuchObjectException(Problem.error("There is no collection of %s", objectClass.getSimpleName()));
        }
        return collection;
    }
}
