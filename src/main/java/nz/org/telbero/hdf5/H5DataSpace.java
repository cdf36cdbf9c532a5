package nz.org.telbero.hdf5;

import hdf.hdf5lib.H5;

/**
 * The shape of a dataset, and the selection of its elements that a read takes.
 */
public class H5DataSpace extends H5Object {

  public H5DataSpace(long ptr) {
    super(ptr);
  }

  /**
   * The size of each dimension, the slowest changing first: {@code [rows, columns]} for a grid.
   */
  public long[] getExtent() {
    long[] extent = new long[H5.H5Sget_simple_extent_ndims(ptr)];
    H5.H5Sget_simple_extent_dims(ptr, extent, null);
    return extent;
  }

  @Override
  public void close() {
    H5.H5Sclose(ptr);
  }
}
