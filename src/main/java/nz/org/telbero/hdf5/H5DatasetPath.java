package nz.org.telbero.hdf5;

import lombok.Value;

/**
 * The absolute path of a dataset within an HDF5 file, such as {@code /gmf_data/data}.
 */
@Value
public class H5DatasetPath {

  String path;

  public static H5DatasetPath parse(String path) {
    return new H5DatasetPath(path.startsWith("/") ? path : "/" + path);
  }
}
