/*
 * Reads an HDF5 enumeration as text by asking the library for the name of the stored value. The
 * value's bytes are copied out of the buffer first, and toType reports plain text.
 */
package nz.org.telbero.hdf5.types;

import hdf.hdf5lib.H5;

import java.nio.ByteBuffer;
import java.util.Arrays;

import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;

/**
 * An enumeration over an integer type, read as the name of its value.
 */
public class H5EnumType extends H5Type {

  protected H5EnumType(long ptr) {
    super(ptr);
  }

  @Override
  public Type toType() {
    return Types.TEXT;
  }

  @Override
  public Object read(ByteBuffer outBuf, int offset) {
    // The buffer's backing array is read directly, so its position is ignored; arrayOffset is
    // added so that offsets stay right for a buffer that wraps part of an array.
    byte[] value = Arrays.copyOfRange(outBuf.array(), outBuf.arrayOffset() + offset,
        outBuf.arrayOffset() + offset + (int) getDataSize());
    return H5.H5Tenum_nameof(ptr, value, 255);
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
