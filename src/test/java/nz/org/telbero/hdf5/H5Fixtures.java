package nz.org.telbero.hdf5;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes the tests' HDF5 files with fixtures.py, which needs h5py (Debian's python3-h5py for /usr/bin/python3).
 */
public final class H5Fixtures {

  private H5Fixtures() {
  }

  /**
   * Writes the file of the given kind ({@code openquake}, {@code shakemap} or {@code types}) and gives it back.
   */
  public static Path write(String kind, Path file) throws IOException, InterruptedException {
    Path script = Paths.get("src/test/resources/nz/org/telbero/hdf5/fixtures.py").toAbsolutePath();
    Process python = new ProcessBuilder("/usr/bin/python3", script.toString(), kind, file.toString())
        .inheritIO().start();
    if (python.waitFor() != 0) {
      throw new IOException("fixtures.py " + kind + " failed");
    }
    return file;
  }
}
