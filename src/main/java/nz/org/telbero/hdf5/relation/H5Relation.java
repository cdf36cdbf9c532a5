/*
 * Exposes the rows of an HDF5 dataset as a relation of tuples. Each call to rawIterator opens its
 * own dataspace and a fixed-size cursor, then yields one tuple per row by applying the mapper to
 * the cursor before advancing it. Clones share the dataset, mapper and cursor size but carry new
 * fields.
 */
package nz.org.telbero.hdf5.relation;

import java.util.Optional;
import java.util.function.Function;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.relation.BaseRelation;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.hdf5.H5DataSpace;
import nz.org.telbero.hdf5.H5Dataset;
import nz.org.telbero.hdf5.cursor.H5DatasetCursor;
import nz.org.telbero.hdf5.cursor.H5FixedSizeCursor;

/** A BaseRelation that returns the rows in a given HDF5 Dataset */
public class H5Relation extends BaseRelation {

  private final H5Dataset dataset; // input dataset
  private final Function<H5DatasetCursor, Tuple> tupleMapper; // function mapping a row of data to tuple
  private final int cursorSizeMB;
  
  public H5Relation(H5Dataset dataset, Struct producedType, Function<H5DatasetCursor, Tuple> tupleMapper, int cursorSizeMB) {
    super(producedType);
    this.dataset = dataset;
    this.tupleMapper = tupleMapper;
    this.cursorSizeMB = cursorSizeMB;
  }

  // used by clone() only
  private H5Relation(H5Dataset dataset, Function<H5DatasetCursor, Tuple> tupleMapper, int cursorSizeMB, Fields fields) {
    super(fields);
    this.dataset = dataset;
    this.tupleMapper = tupleMapper;
    this.cursorSizeMB = cursorSizeMB;
  }

  @Override
  protected TupleIterator rawIterator() {
    H5DataSpace newDataSpace = dataset.newDataSpace();
    // The megabyte count becomes bytes in int arithmetic, e.g. 64 gives 67,108,864; values from
    // 2048 up exceed the int range.
    H5FixedSizeCursor cursor = new H5FixedSizeCursor(dataset, newDataSpace, dataset.getDataType(), cursorSizeMB * 1024 * 1024);
    return new TupleIterator() {
      @Override
      public boolean hasNext() {
        return cursor.hasNext();
      }

      @Override
      public Tuple next() {
        // The mapper must read the current row before skip moves the cursor on; swapping these two
        // steps would map the following row.
        Tuple next = tupleMapper.apply(cursor);
        cursor.skip();
        return next;
      }
      
      @Override
      public void close() {
        // Releases the dataspace that this iterator opened.
        newDataSpace.close();
      }
    };
  }
  
  @Override
  protected BaseRelation clone(BaseRelation.Fields newFields) {
    return new H5Relation(this.dataset, this.tupleMapper, this.cursorSizeMB, newFields);
  }
  
  // 'Generate' some source information
  public String getSourceInformation() {
    return dataset.toString();
  }

  // Return the number of elements in the dataset
  @Override
  public Optional<Long> size() {
    // Always present, since the dataset's element count is known up front.
    return Optional.of(dataset.numElements());
  }

}
