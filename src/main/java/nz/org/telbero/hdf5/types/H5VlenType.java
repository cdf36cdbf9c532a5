package nz.org.telbero.hdf5.types;

import java.nio.ByteBuffer;

import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;

/**
 * A variable-length sequence.  Its rows hold only pointers to the data, which a fixed-size read does not follow, so it
 * is known by its class but not read.
 */
public class H5VlenType extends H5Type {

  protected H5VlenType(long ptr) {
    super(ptr);
  }

  @Override
  public Type toType() {
    return Types.ANYTHING;
  }

  @Override
  public Object read(ByteBuffer outBuf, int offset) {
    throw new UnsupportedOperationException("Variable-length data is not read: " + this);
  }

  @Override
  public String toString() {
    return getClassName();
  }

  @Override
  public boolean isVariableLength() {
    return true;
  }
}
