package nz.org.telbero.hdf5.types;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;
import hdf.hdf5lib.HDFNativeData;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import lombok.Getter;
import lombok.Setter;

import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;

public class H5IntegerType extends H5Type {
  private final boolean isUnsigned;
  @Setter @Getter private boolean opaqueUnsignedLongs;
  
  protected H5IntegerType(long id, boolean opaqueUnsignedLongs) {
    super(id);
    // The sign is read once, when the type is built.
    this.isUnsigned = H5.H5Tget_sign(ptr) == HDF5Constants.H5T_SGN_NONE;
    this.opaqueUnsignedLongs = opaqueUnsignedLongs;
  }

  protected H5IntegerType(long id) {
    this(id, false);
  }
  
  public boolean isUnsigned() {
    return isUnsigned;
  }

  public byte[] intToBytes(long value) {
    
    // Only 1, 2, 4 and 8 byte sizes are handled. A narrowing cast keeps the low-order bytes, so
    // 300 written as 1 byte becomes 44.
    switch ((int)getDataSize()) {
      case 1:
        return HDFNativeData.byteToByte((byte)value);
      case 2:
        return HDFNativeData.shortToByte((short)value);
      case 4:
        return HDFNativeData.intToByte((int)value);
      case 8:
        return HDFNativeData.longToByte(value);
      default:
        throw new RuntimeException("unknown size -" + getDataSize());
    }
  }
  
  // Read and return an integer from a byte buffer
  // -- we return a long except for unsigned 8 byte integers.
  // For those, we return the value in a BigInteger
  @Override
  public Object read(ByteBuffer outBuf, int offset) {
    
    if (isUnsigned()) { // unsigned int
      switch ((int)getDataSize()) {
        case 1:
          // These are widened as unsigned, so the byte 0xFF gives 255, not -1.
          return Byte.toUnsignedLong(outBuf.get(offset));
        case 2:
          return Short.toUnsignedLong(outBuf.getShort(offset));
        case 4:
          return Integer.toUnsignedLong(outBuf.getInt(offset));
        case 8:
          // This returns the raw bits as a signed long. Values above Long.MAX_VALUE come out
          // negative, so 2^64-1 reads as -1.
          if (opaqueUnsignedLongs) {
            // get bytes from buffer and use HDFNativeData.bytesToString() instead?
            // cursor - add flag to mark columns? too clumsy
            return outBuf.getLong(offset);
          } else {
            // A BigInteger holds the full unsigned range, up to 18446744073709551615.
            return new BigInteger(Long.toUnsignedString(outBuf.getLong(offset)));
          }
          
        default:
          throw new RuntimeException("unknown size -" + getDataSize());
      }
    } else { // signed int
      switch ((int)getDataSize()) {
        case 1:
          return (long)outBuf.get(offset);
        case 2:
          return (long)outBuf.getShort(offset);
        case 4:
          return (long)outBuf.getInt(offset);
        case 8:
          return outBuf.getLong(offset);
        default:
          throw new RuntimeException("unknown size - " + getDataSize());
      }
    }
  }
  
  @Override
  public String toString() {
    
    // This gives names such as "H5T_INTEGER U4", or "H5T_INTEGER 4" for signed types.
    String unsigned = isUnsigned() ? " U" : " ";
    return getClassName() + unsigned + getDataSize();
  }

  // 8-byte unsigned integers (aka "long long unsigned") are mapped as TelbeRoDecimal,
  // Other integers are mapped as TelbeRoInteger 
  @Override
  public Type toType() {
    // Only 8-byte unsigned values can exceed the range of a long, so only they map to DECIMAL.
    if (isUnsigned() && getDataSize() == 8) {
      return Types.DECIMAL;
    } else {
      return Types.INTEGER;
    }
  }

  @Override
  public boolean isVariableLength() {
    return false;
  }

}
