/*
 * Deletes a directory tree by listing every path under it and deleting the paths deepest first.
 */
package nz.org.telbero.engine.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File system helpers.
 */
public class FileUtils {

    /**
     * Removes the directory and everything in it.
     */
    public static void removeDirectory(Path directory) throws IOException {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(directory)) {
            // In reverse order every path sorts before its parent, which is a prefix of it, so
            // each directory is already empty when it is deleted.
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path path : paths) {
            Files.delete(path);
        }
    }
}
