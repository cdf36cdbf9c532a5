package nz.org.telbero.engine.defaults.resource;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.TelberoIOException;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.resource.Resource;
import nz.org.telbero.engine.resource.ResourceLoader;
import nz.org.telbero.engine.resource.ResourceLoadingException;
import nz.org.telbero.engine.resource.ResourceProblems;
import nz.org.telbero.problem.Problems;

/**
 * Loads objects of OpenStack Swift object storage, at locations {@code swift://<container>/<object>}.  The service
 * is given by the {@code [swift]} section of settings.ini: {@code auth-url}, where a {@code GET} with the
 * {@code X-Auth-User} and {@code X-Auth-Key} headers ({@code user} and {@code key}) answers with a token and the
 * storage url, from which the object is then read with that token.
 */
public class SwiftObjectStorageResourceLoader implements ResourceLoader {

    private final Engine engine;
    private final Map<String, List<String>> settings;

    public SwiftObjectStorageResourceLoader(Engine engine, Map<String, List<String>> settings) {
        this.engine = engine;
        this.settings = settings;
    }

    @Override
    public boolean canLoad(URI location) {
        return "swift".equals(location.getScheme());
    }

    @Override
    public Resource load(URI location) {
        URI authUrl = URI.create(setting("auth-url"));
        HttpResponse<Void> auth;
        try {
            auth = HttpResourceLoader.CLIENT.send(HttpRequest.newBuilder(authUrl)
                    .header("X-Auth-User", setting("user")).header("X-Auth-Key", setting("key")).GET().build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (IOException e) {
            throw new TelberoIOException("Could not authenticate at " + authUrl + ": " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TelberoIOException("Interrupted while authenticating at " + authUrl, e);
        }
        if (auth.statusCode() / 100 != 2) {
            throw new ResourceLoadingException(ResourceProblems.get().httpStatus(authUrl, auth.statusCode()));
        }
        URI url = URI.create(auth.headers().firstValue("X-Storage-Url").orElse("") + "/" + location.getRawAuthority()
                + location.getRawPath());
        return HttpResourceLoader.fetch(engine.getTempDirectory(), location, url,
                "X-Auth-Token", auth.headers().firstValue("X-Auth-Token").orElse(""));
    }

    private String setting(String key) {
        List<String> values = settings.getOrDefault("swift." + key, List.of());
        if (values.isEmpty()) {
            throw new ResourceLoadingException(Problems.foundWith("the [swift] section of settings.ini",
                    GeneralProblems.get().required(key)));
        }
        return values.get(0);
    }
}
