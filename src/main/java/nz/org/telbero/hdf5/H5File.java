/*
 * Opens an HDF5 file read only on construction and keeps its path for messages. Datasets are
 * opened within it by absolute path. Library errors are rethrown with the file path in their
 * message, and close releases the file's id.
 */
package nz.org.telbero.hdf5;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;
import hdf.hdf5lib.exceptions.HDF5FileInterfaceException;
import hdf.hdf5lib.exceptions.HDF5LibraryException;
import hdf.hdf5lib.exceptions.HDF5SymbolTableException;

import java.nio.file.Path;

/**
 * An HDF5 file, opened read only.
 */
public class H5File extends H5Object {

  private final Path path;

  public H5File(Path path) {
    super(open(path));
    this.path = path;
  }

  /**
   * This is static because it runs in the argument to super, before any field is set.
   */
  private static long open(Path path) {
    try {
      return H5.H5Fopen(path.toString(), HDF5Constants.H5F_ACC_RDONLY, HDF5Constants.H5P_DEFAULT);
    } catch (HDF5LibraryException e) {
      throw new HDF5FileInterfaceException(String.format("%s: %s", path, e.getMessage()));
    }
  }

  /**
   * @throws hdf.hdf5lib.exceptions.HDF5SymbolTableException when the file has no dataset at the path
   */
  public H5Dataset openDataset(H5DatasetPath datasetPath) {
    try {
      // The dataset's description becomes file path, colon, dataset path, for example
      // /data/f.h5:/gmf_data/data.
      return new H5Dataset(H5.H5Dopen(ptr, datasetPath.getPath(), HDF5Constants.H5P_DEFAULT),
          path + ":" + datasetPath.getPath());
    } catch (HDF5SymbolTableException e) {
      throw new HDF5SymbolTableException(String.format("%s has no dataset %s", path, datasetPath.getPath()));
    }
  }

  @Override
  public void close() {
    H5.H5Fclose(ptr);
  }

  @Override
  public String toString() {
    return path.toString();
  }
}
