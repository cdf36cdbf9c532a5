package nz.org.telbero.hdf5;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

import nz.org.telbero.hdf5.cursor.H5DatasetCursor;
import nz.org.telbero.hdf5.cursor.H5FixedSizeCursor;
import nz.org.telbero.hdf5.types.H5Type;

/**
 * A dataset of an open {@link H5File}.
 */
public class H5Dataset extends H5Object {

  /**
   * The page that {@link #openCursor()} reads at a time.
   */
  private static final int CURSOR_PAGE_BYTES = 64 * 1024;

  private final H5DataSpace dataSpace;
  private final String source;

  H5Dataset(long ptr, String source) {
    super(ptr);
    this.dataSpace = newDataSpace();
    this.source = source;
  }

  public H5Type getDataType() {
    return H5Type.build(H5.H5Dget_type(ptr));
  }

  public H5DataSpace getDataSpace() {
    return dataSpace;
  }

  /**
   * A data space of its own for the caller, who closes it.
   */
  public H5DataSpace newDataSpace() {
    return new H5DataSpace(H5.H5Dget_space(ptr));
  }

  public long numElements() {
    return H5.H5Sget_simple_extent_npoints(dataSpace.ptr);
  }

  public H5DatasetCursor openCursor() {
    return new H5FixedSizeCursor(this, newDataSpace(), getDataType(), CURSOR_PAGE_BYTES);
  }

  /**
   * Every element, in row-major order, converted to double.
   */
  public double[] getElementsAsDouble() {
    double[] values = new double[(int) numElements()];
    H5.H5Dread_double(ptr, HDF5Constants.H5T_NATIVE_DOUBLE, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL,
        HDF5Constants.H5P_DEFAULT, values);
    return values;
  }

  /**
   * Reads {@code count} rows of a one-dimensional dataset from row {@code start}, as they are stored, selecting them
   * in the given data space.
   */
  public void readRows(H5DataSpace fileSpace, H5Type rowType, long start, int count, byte[] into) {
    H5.H5Sselect_hyperslab(fileSpace.ptr, HDF5Constants.H5S_SELECT_SET, new long[] {start}, null,
        new long[] {count}, null);
    try (H5DataSpace memorySpace = new H5DataSpace(H5.H5Screate_simple(1, new long[] {count}, null))) {
      H5.H5Dread(ptr, rowType.ptr, memorySpace.ptr, fileSpace.ptr, HDF5Constants.H5P_DEFAULT, into);
    }
  }

  @Override
  public void close() {
    dataSpace.close();
    H5.H5Dclose(ptr);
  }

  @Override
  public String toString() {
    return source;
  }
}
