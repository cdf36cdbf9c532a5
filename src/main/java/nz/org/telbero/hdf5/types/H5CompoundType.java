/*
 * Reads an HDF5 compound type's members at construction: each member's name, index, byte offset
 * within a row and type. toType turns them into a struct of the members' types, and read builds a
 * tuple by reading each member at the row offset plus the member's offset. Closing closes each
 * member's type before this one.
 */
package nz.org.telbero.hdf5.types;

import hdf.hdf5lib.H5;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.hdf5.H5CompoundMember;

/**
 * A compound type: named members, each at its offset within a row; a struct of the members' types.
 */
public class H5CompoundType extends H5Type {

  private final List<H5CompoundMember> members = new ArrayList<>();

  protected H5CompoundType(long ptr) {
    super(ptr);
    // Members are added in index order, so a member's place in the list equals its index, which
    // findMember relies on.
    for (int i = 0; i < H5.H5Tget_nmembers(ptr); i++) {
      members.add(new H5CompoundMember(H5.H5Tget_member_name(ptr, i), i, (int) H5.H5Tget_member_offset(ptr, i),
          H5Type.build(H5.H5Tget_member_type(ptr, i))));
    }
  }

  /**
   * The index of the named member, or -1 when there is none.
   */
  public int findIndex(String name) {
    // This is a linear search by exact name; the first match wins.
    for (H5CompoundMember member : members) {
      if (member.getName().equals(name)) {
        return member.getIndex();
      }
    }
    return -1;
  }

  public H5CompoundMember findMember(String name) {
    int index = findIndex(name);
    if (index < 0) {
      throw new IllegalArgumentException(String.format("The compound type %s has no member %s", this, name));
    }
    return members.get(index);
  }

  @Override
  public Type toType() {
    // Struct.of takes the members as alternating name and type.
    return Struct.of(members.stream().flatMap(member -> Stream.of(member.getName(), member.getType().toType()))
        .toArray());
  }

  @Override
  public Object read(ByteBuffer outBuf, int offset) {
    // The struct is rebuilt from the members on every read, and the values are given in member
    // order to match its members.
    return Tuple.ofValues((Struct) toType(),
        members.stream().map(member -> member.getType().read(outBuf, offset + member.getOffset())).toArray());
  }

  @Override
  public String toString() {
    return members.stream().map(member -> member.getName() + " " + member.getType())
        .collect(Collectors.joining(", ", "H5T_COMPOUND {", "}"));
  }

  @Override
  public boolean isVariableLength() {
    // The type counts as variable length when any member is.
    return members.stream().anyMatch(member -> member.getType().isVariableLength());
  }

  @Override
  public void close() {
    members.forEach(member -> member.getType().close());
    super.close();
  }
}
