/*
 * Collects the features of activated plugins in the order they are added, and lets callers pick
 * out those of any class or interface.
 */
package nz.org.telbero.engine.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The features that the activated plugins offer.
 */
public class ExtensionPoints {

    private final List<PluginFeature> features = new ArrayList<>();

    public void addFeature(PluginFeature feature) {
        features.add(feature);
    }

    /**
     * Keeps the added order; no match gives an empty list.
     */
    public <T> List<T> getFeaturesOfType(Class<T> featureClass) {
        return features.stream().filter(featureClass::isInstance).map(featureClass::cast).collect(Collectors.toList());
    }
}
