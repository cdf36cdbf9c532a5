package nz.org.telbero.engine.agg.bucket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import nz.org.telbero.engine.TelberoIOException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.agg.RealizedAggregateFunction;
import nz.org.telbero.engine.io.DiskStorageReader;
import nz.org.telbero.engine.io.DiskStorageWriter;
import nz.org.telbero.engine.types.Struct;

/**
 * A single bucket of results for an aggregation.
 */
public class CollectorBucket {
    /**
     * Formatted with the aggregator's index, so the first aggregator's accumulator is stored as
     * accumulator-data-0 in the bucket directory.
     */
    public static final String ACCUMULATOR_DATA_FNAME = "accumulator-data-%d";
    public static final String GROUP_BY_FNAME = "group-by";

    private Path pathOnDisk;
    private Struct groupByStruct;
    private List<Object> accumulatorData;
    private Tuple groupByValue;

    /**
     * Factory method to load a collector bucket from disk.
     */
    public static CollectorBucket fromPath(Struct groupByType, Path bucketPath) throws IOException {
        // Nothing is read from disk here; the group-by value is loaded lazily by getGroupByValue,
        // and accumulators by accumulate or process.
        CollectorBucket bucket = new CollectorBucket();
        bucket.groupByStruct = groupByType;
        bucket.pathOnDisk = bucketPath;
        return bucket;
    }

    /**
     * Factory method to create a collector bucket on disk.
     */
    public static CollectorBucket createInDir(Tuple groupByValue, Path newBucketDir) throws IOException {
        // mkdir only creates the last directory, so the parent must already exist.
        newBucketDir.toFile().mkdir();
        try (DiskStorageWriter writer = new DiskStorageWriter(
                newBucketDir.resolve(CollectorBucket.GROUP_BY_FNAME).toFile(), false, null)) {
            writer.write(groupByValue);
        }

        CollectorBucket bucket = new CollectorBucket();
        bucket.groupByStruct = groupByValue.getStruct();
        bucket.groupByValue = groupByValue; // groupByValue hasn't changed, so using it here is safe.
        bucket.pathOnDisk = newBucketDir;
        return bucket;
    }

    /**
     * Check that the supplied compareToGroupByValue "belongs" in this bucket.
     */
    public boolean matches(Tuple compareToGroupByValue) {
        return getGroupByValue().equals(compareToGroupByValue);
    }

    /**
     * Index i of accumulatorData belongs to aggregator i, so every call must pass the same
     * aggregators in the same order. Accumulators come from disk when present, else from
     * newAccumulator.
     */
    public void accumulate(Tuple valueToAggregate, List<RealizedAggregateFunction> aggregators) {
        if (accumulatorData == null) {
            // No accumulators held in memory yet, make room for one per aggregator.
            accumulatorData = Arrays.asList(new Object[aggregators.size()]);
        }
        for (int i = 0; i < aggregators.size(); i++) {
            RealizedAggregateFunction aggregator = aggregators.get(i);
            Object accumulator = accumulatorData.get(i);
            if (accumulator == null) {
                accumulator = readAccumulator(accumulatorPath(i), aggregator.newAccumulator());
                accumulatorData.set(i, accumulator);
            }
            aggregator.apply(accumulator, valueToAggregate);
        }
    }

    private Path accumulatorPath(int index) {
        return this.pathOnDisk.resolve(String.format(ACCUMULATOR_DATA_FNAME, index));
    }

    private Tuple getGroupByValue() {
        if (this.groupByValue == null) {
            try {
                this.groupByValue = readGroupByValue(this.groupByStruct, this.pathOnDisk);
            } catch (IOException e) {
                throw new TelberoIOException("Failed to read group by value from " + this.pathOnDisk, e);
            }
        }
        return this.groupByValue;
    }

    private Tuple readGroupByValue(Struct struct, Path bucketPath) throws IOException {
        try (DiskStorageReader reader = new DiskStorageReader(
                bucketPath.resolve(CollectorBucket.GROUP_BY_FNAME).toFile(), false)) {
            return reader.read(struct);
        }
    }

    /**
     * Combine another CollectorBucket's accumulated values with this CollectorBucket's.
     * @param other A bucket with the same group by value.
     */
    public CollectorBucket combine(CollectorBucket other, List<RealizedAggregateFunction> aggregators) {
        // The returned bucket may be other, not this, so callers must keep the return value. Only
        // in-memory accumulators are combined; anything just on disk is left alone.
        if (this.accumulatorData == null) {
            // no aggregates in this bucket, just return the other one
            return other;
        }
        if (other.accumulatorData == null) {
            // no aggregates in other bucket, nothing to combine, just return this bucket
        } else {
            // otherBucket has some aggregation data we haven't seen, so we need to combine
            for (int i = 0; i < this.accumulatorData.size(); i++) {
                RealizedAggregateFunction agg = aggregators.get(i);
                this.accumulatorData.set(i, agg.combineAccumulators(
                        this.accumulatorData.get(i), other.accumulatorData.get(i)));
            }
        }

        return this;
    }

    /**
     * Write any incremental accumulated data to disk so we can release the memory.
     */
    public void flush() {
        // Accumulators stay in memory after writing; CollectorBuckets.flush drops the whole bucket
        // from its map instead.
        this.pathOnDisk.toFile().mkdir();
        if (this.accumulatorData != null) {
            for (int i = 0; i < this.accumulatorData.size(); i++) {
                try {
                    writeValue((Serializable) this.accumulatorData.get(i), accumulatorPath(i));
                } catch (IOException e) {
                    throw new TelberoIOException("Failed to flush aggregation bucket", e);
                }
            }
        }
    }

    /**
     * Get a row out of the bucket for writing.
     * 
     * @param resultType
     * @param aggregators
     * @return A Tuple with the supplied resultType for this bucket.
     */
    public Tuple process(Struct resultType, List<RealizedAggregateFunction> aggregators) {
        // Group-by values fill the first slots, then one result per aggregator, so resultType must
        // list group-by members first and aggregator results after them, in order.
        Object[] values =  new Object[resultType.getMembers().size()];
        // Called for its side effect of loading groupByValue from disk when it is not yet in
        // memory.
        getGroupByValue();
        int idx = 0;
        for (Object value : this.groupByValue.getValues()) {
            values[idx] = value;
            idx++;
        }
        for (int i = 0; i < aggregators.size(); i++) {
            Object cached = this.accumulatorData == null ? null : this.accumulatorData.get(i);
            if (cached == null) {
                // With no accumulator file, processAccumulator is given null.
                cached = readAccumulator(accumulatorPath(i), null);
            }
            values[idx + i] = aggregators.get(i).processAccumulator(cached);
        }
        return Tuple.ofValues(resultType, values);
    }

    private void writeValue(Serializable accumulatorValue, Path path) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(path.toFile());
                ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(accumulatorValue);
        }
    }

    /**
     * A missing file gives valueIfMissing; read or class-loading errors are rethrown as an
     * unchecked RuntimeException.
     */
    private Object readAccumulator(Path accumulatorPath, Object valueIfMissing) {
        File accumulatorFile = accumulatorPath.toFile();
        if (!accumulatorFile.exists()) {
            return valueIfMissing;
        }
        try {
            try (FileInputStream fin = new FileInputStream(accumulatorFile)) {
                return new ObjectInputStream(fin).readObject();
            }
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException(e);
        }
    }

}
