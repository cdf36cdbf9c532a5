/*
 * Reads HDF5 floating point values from a row buffer as Double and types them as the engine's
 * floating type.
 */
package nz.org.telbero.hdf5.types;

import java.nio.ByteBuffer;

import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;

/**
 * A 4 or 8 byte floating point type, read as a {@code Double}.
 */
public class H5FloatType extends H5Type {

  protected H5FloatType(long ptr) {
    super(ptr);
  }

  @Override
  public Type toType() {
    return Types.FLOATING;
  }

  @Override
  public Object read(ByteBuffer outBuf, int offset) {
    // The size chooses the read: 4 bytes are read as a float and widened, 8 as a double, and any
    // other size throws here on each read.
    switch ((int) getDataSize()) {
      case 4:
        return (double) outBuf.getFloat(offset);
      case 8:
        return outBuf.getDouble(offset);
      default:
        throw new RuntimeException("unknown size - " + getDataSize());
    }
  }

  @Override
  public String toString() {
    return getClassName() + " " + getDataSize();
  }

  @Override
  public boolean isVariableLength() {
    return false;
  }
}
