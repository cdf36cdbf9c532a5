package nz.org.telbero.engine.plugin;

import java.lang.reflect.Constructor;

import lombok.Getter;

import nz.org.telbero.engine.TelberoException;

/**
 * A feature that a plugin offers as a class to make objects of, each for a parent object (such as the engine) that
 * the class's constructor takes.
 *
 * @param <P> the type of the parent
 * @param <T> the type of the objects made
 */
public class FactoryFeature<P, T> implements PluginFeature {

    @Getter private final Class<? extends T> instanceClass;

    public FactoryFeature(Class<? extends T> instanceClass) {
        this.instanceClass = instanceClass;
    }

    /**
     * A new object of the class, made by its public constructor that takes the parent.
     */
    public T newInstance(P parent) {
        for (Constructor<?> constructor : instanceClass.getConstructors()) {
            if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(parent)) {
                try {
                    return instanceClass.cast(constructor.newInstance(parent));
                } catch (ReflectiveOperationException e) {
                    throw new TelberoException("Could not make a " + instanceClass.getName(), e);
                }
            }
        }
        throw new TelberoException(instanceClass.getName() + " has no public constructor that takes a " + parent.getClass().getName());
    }
}
