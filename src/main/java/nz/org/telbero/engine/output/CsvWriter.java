package nz.org.telbero.engine.output;

import com.google.common.base.Joiner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.NonNull;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.engine.resource.CreateHandle;
import nz.org.telbero.engine.resource.CreateRequest;
import nz.org.telbero.engine.resource.FileCreateHandle;
import nz.org.telbero.engine.types.Geom;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Struct.StructMember;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.Problems;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTWriter;

/**
 * A simple thing that writes CSV files in the RFC 4180 format. See https://www.ietf.org/rfc/rfc4180.txt
 */
public class CsvWriter extends TelberoWriter implements AutoCloseable  {

  /**
   * Problems specific to CSV output, created through PROBLEMS below.
   */
  interface LocalProblems extends ProblemFactory {
    
    Problem dataTruncated(String columnName, long rowNumber);
    
    Problem warningLimitReached(int limit);
    
  }
  
  static final LocalProblems PROBLEMS = Problems.get(LocalProblems.class);
  
  /**
   * The max number of characters that can be stored in a column. We output values up to this length, and truncate anything longer.
   */
  public static final int COLUMN_MAX_CHARACTERS = 32767;
  
  /**
   * We avoid being too pedantic and annoying warning messages. This is the max number we'll give.
   */
  private static final int MAX_WARNINGS = 100;
  
  private final CreateHandle handle;
  private Writer writer;
  private boolean headerWritten = false;
  private WKTWriter wktWriter = new WKTWriter();
  
  /**
   * The number of truncation warnings we have given. This is so we can stop at 100
   */
  private int truncationWarningsGiven = 0;
  
  /**
   * The current row number (starting at 1). Useful for warnings about truncation.
   */
  private long rowNumber = 1;
  
  /**
   * If we need to report something we use this.
   */
  private ProblemSink sink;
  
  /**
   * The uri of the storage. Only when the writer is closed is this information available.
   */
  private URI storedAt = null;

  /**
   * The character that if present, requires the string to be quoted
   */
  private Pattern naughtyCharacter = Pattern.compile("[\\r\\n,\"]");
  
  /**
   * Assumes that the underlying encoding is correct for the writer. If the writer may be using binary, then you'll need to fix this.
   */
  private static final char[] SEPARATOR = ",".toCharArray();
  
  /**
   * The platform's line separator
   */
  private static final char[] LINE_SEPARATOR = String.format("%n").toCharArray();
  
  /**
   * The output stream is taken from the handle immediately; nothing reaches storage until close()
   * calls handle.store().
   */
  public CsvWriter(ProblemSink problemSink, CreateHandle handle) {
    this.sink = problemSink;
    this.handle = handle;
    this.writer = new OutputStreamWriter(handle.getOutputStream());
  }
  
  /**
   * Convenience form: the request names the file's absolute parent directory, its name and the
   * text/csv media type.
   */
  public CsvWriter(ProblemSink problemSink, File file) throws FileNotFoundException {
    this(
      problemSink,
      new FileCreateHandle(
        new CreateRequest(
          file.getAbsoluteFile().getParentFile().toURI(), 
          file.getName(), 
          "text/csv", 
          false
        ), 
        file
      )
    );
  }
  
  @Override
  public void close() throws IOException {
    // The writer is closed first so that all buffered characters are in the stream before the
    // handle stores it.
    writer.close();
    storedAt = handle.store();
  }
  
  @Override
  public void write(@NonNull Tuple value) {
    try {
      // true because every row starts at the first column, so no separator comes before it.
      write(value.getStruct(), value, true);
      writer.write(LINE_SEPARATOR);
      // Counts data rows only, so the first data row is row 1 even though the header comes before
      // it.
      rowNumber++;
    } catch (IOException e) {
      throw new TelberoException("I/O error writing tuples to csv", e);
    }
  }

  /**
   * Recursively writes out the type and values. This assumes the value is of the given type.
   * 
   * If the value is null, then the type can be any type. This is how we write that out.
   * 
   * @return true if we are the first item on a line. This is only of interest for when we are recursively writing sub-structs.
   */
  protected boolean write(Struct struct, Tuple value, boolean first) throws IOException {
    // The header is written lazily, from the struct of the first tuple written; later tuples are
    // assumed to have the same shape.
    if (!headerWritten) {
      writerHeader(struct, true, new LinkedList<>());
      headerWritten = true;
      writer.write(LINE_SEPARATOR);
    }
    List<StructMember> members = struct.getMembers();
    for (StructMember member : members) {
      Type unwrappedType = Nullable.unwrap(member.getType());
      // Nested structs are flattened into the same row. A null child still recurses, so each of
      // its leaf columns gets an empty field and the column count stays the same.
      if ( unwrappedType instanceof Struct ) {
        Tuple child = value == null ? null : (Tuple) value.fetch(member);
        first = write( (Struct)unwrappedType, child, first);  
      } else {
        Object toWrite = value == null ? null : value.fetch(member);
        // The separator is written even when the value is null, so a null shows as an empty field
        // between commas.
        if (!first) {
          writer.write(SEPARATOR);
        }
        if (toWrite != null) {
          // for geometry we first convert to WKT, for all others we simply use toString()
          if (unwrappedType instanceof Geom) {
            toWrite = wktWriter.write( (Geometry) toWrite);
          } 
          
          String toWriteStr = toWrite.toString();
          // Over-long values are still written, just cut short; the row is never dropped.
          if (toWriteStr.length() > COLUMN_MAX_CHARACTERS) {
            toWriteStr = toWriteStr.substring(0, COLUMN_MAX_CHARACTERS);
            // Warnings stop at MAX_WARNINGS; the one that reaches the limit is followed by a
            // single warningLimitReached notice.
            if (truncationWarningsGiven < MAX_WARNINGS) {
              sink.log(PROBLEMS.dataTruncated(member.getKey(), rowNumber).withSeverity(Problem.Severity.WARNING));
              truncationWarningsGiven++;
              if (truncationWarningsGiven == MAX_WARNINGS) {
                sink.log(PROBLEMS.warningLimitReached(MAX_WARNINGS).withSeverity(Problem.Severity.WARNING));
              }
            }
          }
          writer.write(quote(toWriteStr));
        }
        first = false;
      }
    }
    // Passed back up so the parent struct knows whether a separator is still needed before its
    // next column.
    return first;
  }

  /**
   * Quotes and escapes strings that are needed to be quoted and escaped.
   */
  private String quote(String toQuote) {
    // Follows RFC 4180: a field containing a line break, comma or double quote is wrapped in quotes
    // and each inner quote is doubled, e.g. say "hi", ok becomes "say ""hi"", ok".
    boolean requiresQuotes = naughtyCharacter.matcher(toQuote).find();
    if (requiresQuotes) {
      String quoted = toQuote.replaceAll("\"", "\"\"");
      return "\"" + quoted + "\"";
    }
    return toQuote;
  }

  /**
   * Writes out the header columns, recursively.
   * 
   * @return True if we are still on the first column.
   */
  private boolean writerHeader(Struct type, boolean first, LinkedList<String> parents) throws IOException {
  for (final StructMember member : type.getMembers()) {
      final LinkedList<String> toWrite = new LinkedList<>(parents);
      toWrite.add(member.getKey());
      // Header names are the dot-joined path through nested structs, e.g. member b of struct a
      // gives the column a.b.
      final Struct unwrapped = member.getType().findAllowNull(Struct.class).orElse(null);
      if (unwrapped != null) {
        first = writerHeader( unwrapped, first, toWrite );
      } else {
        if (!first) {
          writer.write(SEPARATOR);
        }
        writer.write(quote(Joiner.on(".").join(toWrite)));
        first = false;
      }
    }
    return first;

  }

  /**
   * The uri of the storage. Only when the writer is flushed and closed is this information available.
   */
  public URI getStoredAt() {
    // null until close() has run.
    return storedAt;
  }
  
}
