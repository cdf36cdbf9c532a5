package nz.org.telbero.hdf5.cursor;

import nz.org.telbero.hdf5.H5CompoundMember;

/**
 * A position within a dataset's rows, from which the members of the current row are read.
 */
public interface H5DatasetCursor {

  /**
   * The value of the member in the current row.
   */
  Object peek(H5CompoundMember member);
}
