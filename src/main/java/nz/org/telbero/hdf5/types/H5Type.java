package nz.org.telbero.hdf5.types;

import hdf.hdf5lib.H5;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

import lombok.Getter;

import nz.org.telbero.engine.types.Type;
import nz.org.telbero.hdf5.H5Object;

/**
 * Two types are equal when HDF5 finds them equal.
 */
public abstract class H5Type extends H5Object {

  @Getter private final long dataSize;

  // Build/return a H5 type based on the present data type
  public static H5Type build(long id) {

    // The type is chosen by its class name. Any class not listed below throws.
    int classId = H5.H5Tget_class(id);
    String superClassName = H5.H5Tget_class_name(classId);
    
    if (superClassName.equals("H5T_COMPOUND")) {
      return new H5CompoundType(id);
    }
    
    if (superClassName.equals("H5T_ARRAY")) {
      return new H5ArrayType(id);
    }
    
    if (superClassName.equals("H5T_INTEGER")) {
      return new H5IntegerType(id);
    }
    
    if (superClassName.equals("H5T_FLOAT")) {
      return new H5FloatType(id);
    }
    
    if (superClassName.equals("H5T_ENUM")) {
      return new H5EnumType(id);
    }
    if (superClassName.equals("H5T_STRING")) {
      return new H5StringType(id);
    }
    if (superClassName.equals("H5T_VLEN")) {
      return new H5VlenType(id);
    }
    
    throw new RuntimeException("unknown type " + superClassName);
  }

  protected H5Type(long ptr) {
    super(ptr);
    this.dataSize = H5.H5Tget_size(ptr);
  }

  
  // Map to a TelbeRo type
  public abstract Type toType();

  // Reads the contents of an output buffer into it's Java equivalent
  public abstract Object read(ByteBuffer outBuf, int offset);

  public String getClassName() {
    return H5.H5Tget_class_name(H5.H5Tget_class(ptr));
  }
  
  @Override
  public boolean equals(Object other) {
    return other instanceof H5Type && H5.H5Tequal(ptr, ((H5Type) other).ptr);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClassName(), dataSize);
  }

  @Override
  public abstract String toString();

  public abstract boolean isVariableLength();
  
  // Converts "raw" variable length data into an Object array
  public Object[] readVlen(byte[] rawBytes) {

    ByteBuffer byteBuffer = ByteBuffer.wrap(rawBytes);
    byteBuffer.order(ByteOrder.nativeOrder()); // TODO - this is probably not correct...

    int memberSize = (int) getDataSize();
    // The element count is the byte length divided by the member size, e.g. 24 bytes of 8-byte
    // members gives 3. Any leftover bytes are ignored.
    int numVLenElements = rawBytes.length / memberSize;
    

    Object[] elements = new Object[numVLenElements];
    for (int i = 0, offset = 0; i < numVLenElements; i++, offset += memberSize) {
      elements[i] = read(byteBuffer, offset);
    }
    return elements;    
  }
  
  @Override
  public void close() {
    // This releases the HDF5 type id held in ptr.
    H5.H5Tclose(ptr);
  }

}
