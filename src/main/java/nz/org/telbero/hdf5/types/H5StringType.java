/*
 * Maps HDF5 string datatypes to the engine's text type, recording at construction whether each is
 * variable-length and which character set it uses. Only fixed-length ASCII strings can be read.
 */
package nz.org.telbero.hdf5.types;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import lombok.Getter;

import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;

public class H5StringType extends H5Type {
  
  @Getter private boolean variableLength;
  private final int characterSet;
  
  protected H5StringType(long ptr) {
    super(ptr);
    this.variableLength = H5.H5Tis_variable_str(ptr);
    this.characterSet = H5.H5Tget_cset(ptr);
  }

  @Override
  public Type toType() {
    return Types.TEXT;
  }

  @Override
  public Object read(ByteBuffer outBuf, int offset) {

    // reads raw character data
    if (characterSet == HDF5Constants.H5T_CSET_ASCII) {
      if (!variableLength) {
        // Decodes exactly dataSize bytes from the buffer's backing array, then trims padding; e.g.
        // a size of 8 holding "ab" and six spaces yields "ab".
        return new String(outBuf.array(), offset, (int) getDataSize(),
                          StandardCharsets.US_ASCII).trim();
      }
    }
    // Reached for variable-length strings and any non-ASCII character set.
    throw new RuntimeException("Read not yet supported for this string type");
  }

  @Override
  public String toString() {
    return "H5T_String";
  }

}
