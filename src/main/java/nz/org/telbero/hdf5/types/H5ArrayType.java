/*
 * Reads an HDF5 fixed-size array type, getting its base type from the library when it is
 * constructed. The number of elements is the array's byte size divided by the base type's size,
 * and read returns the elements as a list, each read at its own offset.
 */
package nz.org.telbero.hdf5.types;

import hdf.hdf5lib.H5;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Type;

/**
 * A fixed-size array of a base type, read as a list of its elements in row-major order.
 */
public class H5ArrayType extends H5Type {

  private final H5Type baseType;
  private final int numElements;

  protected H5ArrayType(long ptr) {
    super(ptr);
    this.baseType = H5Type.build(H5.H5Tget_super(ptr));
    // For example, a 12-byte array of 4-byte floats holds 3 elements.
    this.numElements = (int) (getDataSize() / baseType.getDataSize());
  }

  @Override
  public Type toType() {
    return RSList.create(baseType.toType());
  }

  @Override
  public Object read(ByteBuffer outBuf, int offset) {
    List<Object> elements = new ArrayList<>(numElements);
    for (int i = 0; i < numElements; i++) {
      // Element i is read at offset + i times the base size: for 4-byte floats that is offsets 0,
      // 4 and 8 from the array's start.
      elements.add(baseType.read(outBuf, offset + i * (int) baseType.getDataSize()));
    }
    return elements;
  }

  @Override
  public String toString() {
    return getClassName() + " " + numElements + " x " + baseType;
  }

  @Override
  public boolean isVariableLength() {
    return false;
  }

  @Override
  public void close() {
    // The base type was opened by this constructor, so it is closed along with this type.
    baseType.close();
    super.close();
  }
}
