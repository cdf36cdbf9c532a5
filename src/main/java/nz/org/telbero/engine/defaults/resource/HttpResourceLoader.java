/*
 * Fetches http and https locations with one shared client that follows redirects, writing each
 * response body into a new temporary file of the engine and returning it as a file resource. load
 * uses the location itself as the URL. fetch also serves callers in the package that fetch a
 * different URL with headers, while problems and the resource keep the location.
 */
package nz.org.telbero.engine.defaults.resource;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.TelberoIOException;
import nz.org.telbero.engine.resource.DefaultResourceFactory;
import nz.org.telbero.engine.resource.Resource;
import nz.org.telbero.engine.resource.ResourceLoader;
import nz.org.telbero.engine.resource.ResourceLoadingException;
import nz.org.telbero.engine.resource.ResourceProblems;

/**
 * Loads {@code http} and {@code https} locations: what is there is fetched into a file of the engine's temporary
 * directory.
 */
public class HttpResourceLoader implements ResourceLoader {

    /**
     * Shared by every fetch; with NORMAL, redirects are followed except from https to http.
     */
    static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    private final Engine engine;

    public HttpResourceLoader(Engine engine) {
        this.engine = engine;
    }

    @Override
    public boolean canLoad(URI location) {
        return "http".equals(location.getScheme()) || "https".equals(location.getScheme());
    }

    @Override
    public Resource load(URI location) {
        return fetch(engine.getTempDirectory(), location, location);
    }

    /**
     * The resource at the location, fetched from the url with the given request headers (names and values) into a
     * file of the directory.
     */
    static Resource fetch(Path directory, URI location, URI url, String... headers) {
        try {
            Path name = Paths.get(location.getPath()).getFileName();
            // The temporary file's name ends with the last segment of the location's path, e.g.
            // /data/towns.csv gives a name ending in -towns.csv, so the extension is kept; when
            // the path has no segment, nothing is added.
            Path file = Files.createTempFile(directory, "resource-", name == null ? "" : "-" + name);
            HttpRequest.Builder request = HttpRequest.newBuilder(url).GET();
            if (headers.length > 0) {
                // headers holds names and values in alternation, as HttpRequest.Builder.headers
                // takes them.
                request.headers(headers);
            }
            HttpResponse<Path> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofFile(file));
            // The body is written to the file before the status is checked. A 404 becomes a
            // not-found problem, and any other status but 200, including other 2xx codes, becomes
            // a status problem; both are reported for the location rather than the URL.
            if (response.statusCode() == 404) {
                throw new ResourceLoadingException(ResourceProblems.get().notFound(location));
            }
            if (response.statusCode() != 200) {
                throw new ResourceLoadingException(ResourceProblems.get().httpStatus(location, response.statusCode()));
            }
            return new DefaultResourceFactory.FileResource(location, file);
        } catch (IOException e) {
            // I/O failures are wrapped with the location and with the cause's message when it has
            // one.
            throw new TelberoIOException("Could not read " + location + (e.getMessage() == null ? "" : ": " + e.getMessage()),
                    e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that callers can still see it.
            Thread.currentThread().interrupt();
            throw new TelberoIOException("Interrupted while reading " + location, e);
        }
    }
}
