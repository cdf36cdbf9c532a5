/*
 * Writes new content to a file on disk and, on store, moves that file to the place the request
 * names, returning that place's URI. The constructor opens the stream at once, so callers write
 * through getOutputStream and then call store. If the written file is already at the target,
 * nothing moves.
 */
package nz.org.telbero.engine.resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Creates a file by writing to the given file, which storing moves to the requested place when it is elsewhere.
 */
public class FileCreateHandle implements CreateHandle {

    private final CreateRequest request;
    private final File file;
    private final OutputStream outputStream;

    public FileCreateHandle(CreateRequest request, File file) throws FileNotFoundException {
        this.request = request;
        this.file = file;
        this.outputStream = new FileOutputStream(file);
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public URI store() throws IOException {
        // The stream is closed before the move so that no open stream still points at the written
        // file.
        outputStream.close();
        Path written = file.toPath().toAbsolutePath().normalize();
        Path target = getTarget();
        if (!written.equals(target)) {
            // Without the replace flag, a file already at the target makes Files.move throw
            // instead of overwriting it.
            CopyOption[] options = request.isReplace() ? new CopyOption[] {StandardCopyOption.REPLACE_EXISTING}
                    : new CopyOption[0];
            Files.move(written, target, options);
        }
        return target.toUri();
    }

    /**
     * The requested place of the file.
     */
    public Path getTarget() {
        return Paths.get(request.getParent()).resolve(request.getName()).toAbsolutePath().normalize();
    }
}
