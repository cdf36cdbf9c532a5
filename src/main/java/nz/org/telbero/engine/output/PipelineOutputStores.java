/*
 * Chooses, among the engine's stores, the one scoring highest for a location, or fails with
 * noStoreFor.
 */
package nz.org.telbero.engine.output;

import java.net.URI;

import nz.org.telbero.engine.IdentifiedCollection;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * The engine's output stores.
 */
public interface PipelineOutputStores extends IdentifiedCollection<PipelineOutputStore> {

    /**
     * The store that suits the location best, the first added among equals.
     */
    default ResultOrProblems<PipelineOutputStore> getStoreFor(URI outputLocation) {
        PipelineOutputStore best = null;
        for (PipelineOutputStore store : getAll()) {
            int score = store.isApplicable(outputLocation);
            // Only a higher score replaces the best, so ties keep the earlier store; a file URI
            // ending .gpkg scores 1 here and 10 with the GeoPackage store, which wins.
            if (score > 0 && (best == null || score > best.isApplicable(outputLocation))) {
                best = store;
            }
        }
        return best == null ? ResultOrProblems.failed(OutputProblems.get().noStoreFor(outputLocation))
                : ResultOrProblems.of(best);
    }
}
