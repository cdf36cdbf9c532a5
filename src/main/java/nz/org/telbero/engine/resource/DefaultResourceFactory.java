package nz.org.telbero.engine.resource;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.Value;

import nz.org.telbero.engine.TelberoIOException;

/**
 * Loads files itself and hands other locations to the {@link ResourceLoader}s that plugins add.
 */
public class DefaultResourceFactory implements ResourceFactory {

    private final List<ResourceLoader> loaders = new ArrayList<>();

    public void add(ResourceLoader loader) {
        loaders.add(loader);
    }

    @Override
    public Resource load(URI location) {
        if ("file".equals(location.getScheme())) {
            Path path = Paths.get(location);
            if (!Files.isRegularFile(path)) {
                throw new ResourceLoadingException(ResourceProblems.get().notFound(location));
            }
            return new FileResource(location, path);
        }
        return loaders.stream().filter(l -> l.canLoad(location)).findFirst()
                .orElseThrow(() -> new ResourceLoadingException(ResourceProblems.get().noLoader(location)))
                .load(location);
    }

    /**
     * Content in a file on this machine: the file at the location, or a copy of what is at a remote location.
     */
    @Value
    public static class FileResource implements Resource {
        URI location;
        Path localPath;

        @Override
        public String getContentAsString() {
            try {
                return Files.readString(localPath, StandardCharsets.UTF_8);
            } catch (NoSuchFileException e) {
                throw new ResourceLoadingException(ResourceProblems.get().notFound(location));
            } catch (IOException e) {
                throw new TelberoIOException("Could not read " + location, e);
            }
        }
    }
}
