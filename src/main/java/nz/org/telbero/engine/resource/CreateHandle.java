package nz.org.telbero.engine.resource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

/**
 * A resource being created: its content is written to the output stream, and reaches its place when stored.
 */
public interface CreateHandle {

    OutputStream getOutputStream();

    /**
     * Puts the written content in its place, once the output stream is closed.
     *
     * @return where it is now
     */
    URI store() throws IOException;
}
