package nz.org.telbero.hdf5;

/**
 * An open HDF5 object (file, dataset, data space, type), held by its id and released by {@link #close()}.
 */
public abstract class H5Object implements AutoCloseable {

  protected final long ptr;

  protected H5Object(long ptr) {
    this.ptr = ptr;
  }

  @Override
  public abstract void close();
}
