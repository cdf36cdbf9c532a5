/*
 * Exercises the HDF5 wrapper on a ten-row compound dataset that H5Fixtures writes into a temporary
 * folder before each test. The file and its "rows" dataset are opened before each test and closed
 * after it, the dataset first. The tests check how compound members map to engine types and that
 * each integer width keeps its sign and range when read. They also check that a fixed-size cursor
 * walks across pages and jumps back, that H5Relation yields every row in order, and that
 * attributes give a result with no value when they are absent or read as the wrong type.
 */
package nz.org.telbero.hdf5;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.hdf5.cursor.H5FixedSizeCursor;
import nz.org.telbero.hdf5.relation.H5Relation;
import nz.org.telbero.hdf5.types.H5CompoundType;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * The wrapper over a file of ten rows of a compound type with every integer width, floats, a fixed string, an enum
 * and an array (see fixtures.py).
 */
public class H5DatasetTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  H5File file;
  H5Dataset rows;
  H5CompoundType rowType;

  @Before
  public void open() throws Exception {
    // The fixture script writes the file into the folder the rule made for this test, and the path
    // it returns is then opened.
    file = new H5File(H5Fixtures.write("types", tmp.getRoot().toPath().resolve("types.hdf5")));
    rows = file.openDataset(H5DatasetPath.parse("rows"));
    // This cast holds only because the dataset's element type is compound.
    rowType = (H5CompoundType) rows.getDataType();
  }

  @After
  public void close() {
    // The dataset is closed before the file that it was opened from.
    rows.close();
    file.close();
  }

  @Test
  public void compoundMembersAreFoundByNameAndReadAsTheirTypes() {
    // Members are indexed from zero in declaration order, so "pair", the last of thirteen members,
    // is at 12; an absent name gives -1 rather than throwing.
    assertThat(rowType.findIndex("i1"), equalTo(0));
    assertThat(rowType.findIndex("pair"), equalTo(12));
    assertThat(rowType.findIndex("nothing"), equalTo(-1));
    // Every integer width maps to INTEGER except u8, whose upper values do not fit a signed long,
    // so it becomes DECIMAL; the enum member reads as text and the array member as a list of
    // floating values.
    assertThat(rowType.toType(), equalTo(Struct.of("i1", Types.INTEGER, "u1", Types.INTEGER, "i2", Types.INTEGER,
        "u2", Types.INTEGER, "i4", Types.INTEGER, "u4", Types.INTEGER, "i8", Types.INTEGER, "u8", Types.DECIMAL,
        "f4", Types.FLOATING, "f8", Types.FLOATING, "s", Types.TEXT, "flag", Types.TEXT,
        "pair", RSList.create(Types.FLOATING))));
    // types of one size but another class differ
    assertThat(rowType.findMember("i8").getType(), not(equalTo(rowType.findMember("f8").getType())));
    assertThat(rowType.findMember("f4").getType(), not(equalTo(rowType.findMember("i4").getType())));
    assertThat(rowType.findMember("u4").getType(), not(equalTo(rowType.findMember("i4").getType())));

    H5FixedSizeCursor cursor = (H5FixedSizeCursor) rows.openCursor();
    cursor.setCurrentIndex(3);
    // Reading at offset 0 of the cursor's buffer decodes the row that setCurrentIndex selected.
    // Unsigned members come back above the signed range of their width, and u8 comes back as a
    // BigInteger.
    Tuple row = (Tuple) rowType.read(cursor.getByteBuffer(), 0);
    assertThat(row.getValues(), contains(-3L, 249L, -900L, 65529L, -210000L, 4294967289L, -3L << 40,
        new BigInteger("18446744073709551609"), 0.75, 0.375, "r3", "FALSE", Arrays.asList(3.0, -3.0)));
  }

  @Test
  public void signedAndUnsignedIntegersOfEachWidthKeepTheirValues() {
    H5FixedSizeCursor cursor = (H5FixedSizeCursor) rows.openCursor();
    // Row 9 holds the all-ones maximum of each unsigned width, such as 255 and 65535, so any sign
    // extension on read would make them negative.
    cursor.setCurrentIndex(9);
    List<Object> values = new ArrayList<>();
    for (String name : new String[] {"i1", "u1", "i2", "u2", "i4", "u4", "i8", "u8", "s"}) {
      // peek reads one member of the current row without moving the cursor.
      values.add(cursor.peek(rowType.findMember(name)));
    }
    assertThat(values, contains(-9L, 255L, -2700L, 65535L, -630000L, 4294967295L, -9L << 40,
        new BigInteger("18446744073709551615"), "r9"));
  }

  @Test
  public void theCursorReadsEveryRowAcrossPagesAndJumpsBetweenThem() {
    H5CompoundMember i4 = rowType.findMember("i4");
    // three rows a page: pages start at rows 0, 3, 6 and 9
    H5FixedSizeCursor cursor = new H5FixedSizeCursor(rows, rows.newDataSpace(), rowType,
        3 * (int) rowType.getDataSize() + 1);
    List<Object> read = new ArrayList<>();
    for (; cursor.hasNext(); cursor.skip()) {
      read.add(cursor.peek(i4));
    }
    assertThat(read, contains(0L, -70000L, -140000L, -210000L, -280000L, -350000L, -420000L, -490000L, -560000L,
        -630000L));
    // After the loop the cursor is past the last row, so jumping to 8 and then to 1 means loading
    // earlier pages again.
    cursor.setCurrentIndex(8);
    assertThat(cursor.peek(i4), equalTo(-560000L));
    cursor.setCurrentIndex(1);
    assertThat(cursor.peek(i4), equalTo(-70000L));

    // Each tuple is built by the lambda from the cursor's current row, keeping only member "s".
    H5Relation relation = new H5Relation(rows, Struct.of("s", Types.TEXT),
        c -> Tuple.ofValues(Struct.of("s", Types.TEXT), c.peek(rowType.findMember("s"))), 1);
    // The relation's size is known without iterating: ten rows.
    assertThat(relation.size().get(), equalTo(10L));
    List<Object> strings = new ArrayList<>();
    relation.iterator().forEachRemaining(t -> strings.add(t.getValues().get(0)));
    assertThat(strings, equalTo(Arrays.asList("r0", "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9")));
  }

  @Test
  public void attributesAreReadAsTheirTypeOrGiveProblems() {
    assertThat(H5Attribute.readValue(rows, "title", String.class).get(), equalTo("ten rows"));
    // A type mismatch gives a result with no value instead of throwing, and so does an attribute
    // that is absent.
    ResultOrProblems<Double> wrongType = H5Attribute.readValue(rows, "title", Double.class);
    assertThat(wrongType.isPresent(), equalTo(false));
    assertThat(H5Attribute.readValue(rows, "xmin", Double.class).isPresent(), equalTo(false));
  }
}
