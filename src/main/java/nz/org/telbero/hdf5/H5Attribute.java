package nz.org.telbero.hdf5;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.hdf5.types.H5Type;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Reads the attributes of HDF5 objects.
 */
public final class H5Attribute {

  private H5Attribute() {
  }

  /**
   * The value of the target's scalar attribute, as read by its type ({@code Double} for floats, {@code Long} for
   * integers, {@code String} for text), or a problem when there is no such attribute or it is not a {@code T}.
   */
  public static <T> ResultOrProblems<T> readValue(H5Object target, String name, Class<T> type) {
    if (!H5.H5Aexists(target.ptr, name)) {
      return ResultOrProblems.failed(GeneralProblems.get().noSuchObjectExists(name, H5Attribute.class));
    }
    long attribute = H5.H5Aopen(target.ptr, name, HDF5Constants.H5P_DEFAULT);
    try (H5Type attributeType = H5Type.build(H5.H5Aget_type(attribute))) {
      byte[] bytes = new byte[(int) attributeType.getDataSize()];
      H5.H5Aread(attribute, attributeType.ptr, bytes);
      Object value = attributeType.read(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN), 0);
      if (!type.isInstance(value)) {
        return ResultOrProblems.failed(TypeProblems.get().mismatch(name, type, value.getClass()));
      }
      return ResultOrProblems.of(type.cast(value));
    } finally {
      H5.H5Aclose(attribute);
    }
  }
}
