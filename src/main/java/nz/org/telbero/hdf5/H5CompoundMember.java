package nz.org.telbero.hdf5;

import lombok.Value;

import nz.org.telbero.hdf5.types.H5Type;

/**
 * A member of a compound type: its name, its place among the members, its byte offset within a row and its type.
 */
@Value
public class H5CompoundMember {
  String name;
  int index;
  int offset;
  H5Type type;
}
