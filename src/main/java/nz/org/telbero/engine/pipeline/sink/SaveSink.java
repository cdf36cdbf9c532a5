package nz.org.telbero.engine.pipeline.sink;

import java.io.IOException;
import java.net.URI;

import nz.org.telbero.engine.TelberoIOException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.output.TelberoWriter;
import nz.org.telbero.engine.pipeline.Sink;

/**
 * A sink that writes its tuples with a writer, which stores the output when the sink finishes.  Tuples may come
 * from more than one thread.
 */
public class SaveSink implements Sink {

    private final TelberoWriter writer;

    public SaveSink(TelberoWriter writer) {
        this.writer = writer;
    }

    @Override
    public synchronized void accept(Tuple tuple) {
        writer.write(tuple);
    }

    @Override
    public synchronized void finish() {
        try {
            writer.close();
        } catch (IOException e) {
            throw new TelberoIOException("Could not store the output", e);
        }
    }

    /**
     * Where the output was stored, or null until the sink finishes.
     */
    public URI getStoredAt() {
        return writer.getStoredAt();
    }
}
