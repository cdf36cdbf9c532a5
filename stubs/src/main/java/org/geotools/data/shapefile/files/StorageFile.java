package org.geotools.data.shapefile.files;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Stand-in for GeoTools' {@code StorageFile}: a file of a shapefile that is written to a temporary file beside it,
 * which then replaces it.
 */
public class StorageFile {

    private final File target;
    private Path temporary;

    StorageFile(File target) {
        this.target = target;
    }

    /**
     * A channel to write the temporary file, which is made on the first call.
     */
    public FileChannel getWriteChannel() throws IOException {
        if (temporary == null) {
            temporary = File.createTempFile(target.getName(), ".tmp", target.getAbsoluteFile().getParentFile()).toPath();
        }
        return FileChannel.open(temporary, StandardOpenOption.WRITE);
    }

    /**
     * Moves the written file over the one it stands for.
     */
    public void replaceOriginal() throws IOException {
        Files.move(temporary, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public String toString() {
        return target.toString();
    }
}
