/*
 * Turns a CSV bookmark into a relation. The type comes from reading just the header row, with one
 * text member per column in header order. Each iteration of the relation reopens the file, skips
 * the header again and reads one record per tuple. Records are read by column index up to the
 * number of members. Read failures while building become failed results, and failures while
 * iterating are thrown as TelberoIOException.
 */
package nz.org.telbero.engine.defaults.data;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.TelberoIOException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.data.BaseBookmarkResolver;
import nz.org.telbero.engine.data.BookmarkParameters;
import nz.org.telbero.engine.relation.BaseRelation;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Reads CSV files (extension and format {@code csv}) as relations whose members are the header's columns, as text.
 */
public class CsvResolver extends BaseBookmarkResolver<BookmarkParameters> {

    public CsvResolver(Engine engine) {
        super(engine);
    }

    @Override
    protected Map<String, String> getExtensionsToFormats() {
        return Map.of("csv", "csv");
    }

    @Override
    protected ResultOrProblems<Relation> build(BookmarkParameters parameters) {
        // Only the header is read here. Rows are read later, by each iterator the relation makes.
        Path path = getBookmarkedPath(parameters);
        Struct.StructBuilder builder = Struct.builder();
        CsvReader reader = null;
        try {
            reader = open(path);
            for (String header : reader.getHeaders()) {
                builder.add(header, Types.TEXT);
            }
        } catch (IOException e) {
            return ResultOrProblems.failed(Problems.caught(e));
        } finally {
            // Closes the reader whether the headers were read or an IOException was caught. The
            // null check covers a failure inside open itself.
            if (reader != null) {
                reader.close();
            }
        }
        // Whatever the struct builder reports becomes the result. Otherwise the relation keeps the
        // path so that it can reread the file.
        return builder.buildOr().map(type -> new CsvRelation(new BaseRelation.Fields(type), path));
    }

    /**
     * A reader past the header row.
     */
    static CsvReader open(Path path) throws IOException {
        // The file is always decoded as UTF-8, whatever encoding it was written in.
        CsvReader reader = new CsvReader(Files.newBufferedReader(path, StandardCharsets.UTF_8));
        // Reading the headers consumes the first row, so the next readRecord returns the first
        // data row.
        reader.readHeaders();
        return reader;
    }

    /**
     * The rows of a CSV file after its header, read anew by each iterator.
     */
    static class CsvRelation extends BaseRelation {

        private final Path path;

        CsvRelation(Fields fields, Path path) {
            super(fields);
            this.path = path;
        }

        @Override
        protected TupleIterator rawIterator() {
            Struct type = getRawType();
            CsvReader reader;
            try {
                // Each iterator opens its own reader, so several iterations of one relation don't
                // share a position in the file.
                reader = open(path);
            } catch (IOException e) {
                throw new TelberoIOException("Could not read " + path, e);
            }
            return new TupleIterator() {
                // null means the next record hasn't been read yet. Caching the result of
                // readRecord lets hasNext be called many times without skipping records.
                private Boolean hasNext;

                @Override
                public boolean hasNext() {
                    if (hasNext == null) {
                        try {
                            hasNext = reader.readRecord();
                        } catch (IOException e) {
                            throw new TelberoIOException("Could not read " + path, e);
                        }
                    }
                    return hasNext;
                }

                @Override
                public Tuple next() {
                    if (!hasNext()) {
                        throw new java.util.NoSuchElementException();
                    }
                    // Clearing the flag makes the following hasNext read a new record, while the
                    // values are taken from the record just read.
                    hasNext = null;
                    // Values are read by column position, one per member of the type. The order of
                    // the type's members is therefore assumed to match the header's columns.
                    Object[] values = new Object[type.size()];
                    try {
                        for (int i = 0; i < values.length; i++) {
                            values[i] = reader.get(i);
                        }
                    } catch (IOException e) {
                        throw new TelberoIOException("Could not read " + path, e);
                    }
                    return Tuple.ofValues(type, values);
                }

                @Override
                public void close() {
                    // Closing the iterator releases the file. An iterator that is never closed
                    // keeps the file open.
                    reader.close();
                }
            };
        }

        @Override
        protected BaseRelation clone(Fields fields) {
            // A clone keeps the path, so it rereads the same file with its own fields.
            return new CsvRelation(fields, path);
        }

        @Override
        public String getSourceInformation() {
            return path.toString();
        }
    }
}
