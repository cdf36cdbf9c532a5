package nz.org.telbero.engine.agg.bucket;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nz.org.telbero.engine.TelberoIOException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.agg.RealizedAggregateFunction;

/**
 * A Map of collector buckets for a particular aggregation function call.  
 * 
 * Implemented as a LinkedHashMap that manages file IO to store buckets on disk.
 */
public class CollectorBuckets extends LinkedHashMap<Tuple, CollectorBucket> {

    public static final int HASHCODE_HEX_LENGTH = 8;
    /**
     * Always eight uppercase hex digits; a negative hashCode prints as its two's complement, so -1
     * becomes FFFFFFFF.
     */
    public static final String HASHCODE_HEX_FORMAT = "%08X";
    public static final float BUCKET_CACHE_LOAD_FACTOR = 0.75f;
    public static final int BUCKET_CACHE_INITIAL_SIZE = 1000;
    
    private final Path rootDir;
    
    /**
     * Access order means each get or computeIfAbsent moves that bucket to the end of iteration
     * order.
     */
    public CollectorBuckets(Path rootDir) {
        // Iterate in access-order rather than the default insertion-order.
        super(BUCKET_CACHE_INITIAL_SIZE, BUCKET_CACHE_LOAD_FACTOR, true);
        this.rootDir = rootDir;
    }

    /**
     * May return other rather than this, so callers must use the return value. Shared keys are
     * merged with CollectorBucket.combine; other's buckets for new keys are added as they are.
     */
    public CollectorBuckets combine(CollectorBuckets other, List<RealizedAggregateFunction> aggregators) {
        if (other.isEmpty()) {
            return this;
        } else if (this.isEmpty()) {
            return other;
        }

        // Combine common buckets in-memory:
        for (Map.Entry<Tuple, CollectorBucket> entry : this.entrySet()) {
            if (other.containsKey(entry.getKey())) {
                entry.setValue(
                    entry.getValue().combine(
                    other.get(entry.getKey()), 
                    aggregators));
            }
        }
        // Add previously un-encountered buckets.
        for (Map.Entry<Tuple, CollectorBucket> otherEntry : other.entrySet()) {
            if (!this.containsKey(otherEntry.getKey())) {
                this.put(otherEntry.getKey(), otherEntry.getValue());
            }
        }

        // TODO If worthwhile, implement a merge sort for buckets that differ on disk.
        // Currently identical keys combined, but anything stored only on disk remains seperate.
        return this;
    }

    /**
     * Retrieve the bucket with the equivalent groupByValue.
     * @param bucketTuple A groupby value.
     * @return The CollectorBucket with the supplied group by value.
     * @throws TelberoIOException
     */
    public CollectorBucket findBucket(Tuple bucketTuple) throws TelberoIOException {
        // The mapping function only runs when no bucket for this key is in memory, which is the
        // only time the disk is searched.
        CollectorBucket bucket = this.computeIfAbsent(bucketTuple.clone(), key -> {
            try {
                return findOrCreateBucketDir(bucketTuple);
            } catch (IOException e) {
                throw new TelberoIOException("Failed to find bucket", e);
            }
        });
        return bucket;
    }

    public void flush() {
        for (Map.Entry<Tuple, CollectorBucket> entry : this.entrySet()) {
            entry.getValue().flush();
        }
        // Once flushed, buckets leave memory; a later findBucket finds them again on disk.
        this.clear();
    }

    private CollectorBucket findOrCreateBucketDir(Tuple groupByValue) throws IOException {
        // A hashCode of 255 gives 000000FF, split into the nested directories 00/00/00/FF under
        // rootDir.
        String hexString = String.format(HASHCODE_HEX_FORMAT, groupByValue.hashCode());
        // Each bucket can handle 256 subBuckets, and so on.
        Path soFar = rootDir;
        for (int i = 0; i < HASHCODE_HEX_LENGTH; i += 2) {
            String part = hexString.substring(i, i + 2);
            soFar = soFar.resolve(part);
        }
        soFar.toFile().mkdirs();
        int highestSeen = -1;

        // Tuples with the same hashCode share a directory, so each numbered sub-bucket's stored
        // group-by value is compared. Every entry name must parse as an integer or parseInt
        // throws.
        List<File> subBuckets = Arrays.asList(soFar.toFile().listFiles());
        for (File subBucket : subBuckets) {
            int count = Integer.parseInt(subBucket.getName());
            highestSeen = Math.max(highestSeen, count);
            Path bucketPath = soFar.resolve(subBucket.getName());
            CollectorBucket bucket = CollectorBucket.fromPath(
                    groupByValue.getStruct(),
                    bucketPath);
            if (bucket.matches(groupByValue)) {
                return bucket;
            }
        }
        // Sub-buckets 0 and 1 exist and neither matches, so the new one is named 2; in an empty
        // directory it is 0.
        Path newBucketDir = soFar.resolve(Integer.toString(highestSeen + 1));

        return CollectorBucket.createInDir(groupByValue, newBucketDir);
    }

}
