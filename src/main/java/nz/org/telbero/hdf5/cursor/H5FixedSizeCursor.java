package nz.org.telbero.hdf5.cursor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nz.org.telbero.hdf5.H5CompoundMember;
import nz.org.telbero.hdf5.H5DataSpace;
import nz.org.telbero.hdf5.H5Dataset;
import nz.org.telbero.hdf5.types.H5Type;

/**
 * A cursor over the rows of a one-dimensional dataset of a fixed-size type, reading a page of rows at a time: the
 * rows that fit in the buffer size, from the page's first row.  It starts at row 0; {@link #skip()} moves to the next
 * row and {@link #setCurrentIndex(long)} to any.
 */
public class H5FixedSizeCursor implements H5DatasetCursor {

  private final H5Dataset dataset;
  private final H5DataSpace dataSpace;
  private final H5Type rowType;
  private final int rowSize;
  private final int pageRows;
  private final long numRows;
  private final ByteBuffer page;

  private long currentIndex = 0;
  private long pageStart = -1;

  public H5FixedSizeCursor(H5Dataset dataset, H5DataSpace dataSpace, H5Type rowType, int bufferSizeBytes) {
    this.dataset = dataset;
    this.dataSpace = dataSpace;
    this.rowType = rowType;
    this.rowSize = (int) rowType.getDataSize();
    this.numRows = dataset.numElements();
    this.pageRows = (int) Math.max(1, Math.min(bufferSizeBytes / rowSize, numRows));
    this.page = ByteBuffer.wrap(new byte[pageRows * rowSize]).order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Whether there is a current row.
   */
  public boolean hasNext() {
    return currentIndex < numRows;
  }

  public void skip() {
    currentIndex++;
  }

  public void setCurrentIndex(long index) {
    if (index < 0 || index >= numRows) {
      throw new IndexOutOfBoundsException(String.format("row %d of %s, which has %d", index, dataset, numRows));
    }
    currentIndex = index;
  }

  /**
   * The page that holds the current row, read from the dataset when it is not the one already read.
   */
  public ByteBuffer getByteBuffer() {
    if (pageStart < 0 || currentIndex < pageStart || currentIndex >= pageStart + pageRows) {
      pageStart = currentIndex;
      int rows = (int) Math.min(pageRows, numRows - pageStart);
      dataset.readRows(dataSpace, rowType, pageStart, rows, page.array());
    }
    return page;
  }

  @Override
  public Object peek(H5CompoundMember member) {
    ByteBuffer buffer = getByteBuffer();
    return member.getType().read(buffer, (int) (currentIndex - pageStart) * rowSize + member.getOffset());
  }
}
