package nz.org.telbero.engine.output;

import java.io.IOException;
import java.net.URI;

import nz.org.telbero.engine.Tuple;

/**
 * Writes tuples to one output, such as a file or a table, which is stored when the writer is closed.
 */
public abstract class TelberoWriter {

    public abstract void write(Tuple tuple);

    /**
     * Finishes the output and stores it.
     */
    public abstract void close() throws IOException;

    /**
     * Where the output was stored, or null until the writer is closed.
     */
    public abstract URI getStoredAt();
}
