package nz.org.telbero.postgis;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Where a PostGIS database is and who connects to it, from a location {@code postgis://[user[:password]@]host[:port]
 * /database} and, for what it leaves out, the variables of libpq's environment ({@code PGUSER}, {@code PGPASSWORD},
 * {@code PGHOST}, {@code PGPORT}, {@code PGDATABASE}).  Without a password from either, the JDBC driver reads the
 * user's {@code ~/.pgpass}.
 */
public class PostGISConnectionOptions {

    @Setter private URI location;
    @Setter private Map<String, String> environment = Map.of();

    @Getter private String host;
    @Getter private int port;
    @Getter private String database;
    @Getter private String user;
    private String password;

    /**
     * These options with what the location and the environment give, or the problems with the location: errors, and
     * warnings of a password written in it and of the parts of it that are not used.
     */
    public ResultOrProblems<PostGISConnectionOptions> validate() {
        List<Problem> problems = new ArrayList<>();
        if (!"postgis".equals(location.getScheme()) || location.isOpaque()) {
            return ResultOrProblems.failed(TypeProblems.get().mismatch("The location",
                    "postgis://[user[:password]@]host[:port]/database", location));
        }
        String userInfo = location.getUserInfo();
        if (userInfo != null && userInfo.contains(":")) {
            problems.add(PostGISProblems.get().passwordInClearText());
            password = userInfo.substring(userInfo.indexOf(':') + 1);
            userInfo = userInfo.substring(0, userInfo.indexOf(':'));
        } else {
            password = environment.get("PGPASSWORD");
        }
        user = userInfo != null ? userInfo : environment.getOrDefault("PGUSER", System.getProperty("user.name"));
        host = location.getHost() != null ? location.getHost() : environment.getOrDefault("PGHOST", "localhost");
        port = location.getPort() != -1 ? location.getPort()
                : Integer.parseInt(environment.getOrDefault("PGPORT", "5432"));
        String path = location.getPath() == null ? "" : location.getPath().replaceFirst("^/", "");
        database = path.isEmpty() ? environment.get("PGDATABASE") : path;
        if (location.getRawQuery() != null) {
            problems.add(PostGISProblems.get().ignoredFromLocation("?" + location.getRawQuery(), location.toString()));
        }
        if (location.getRawFragment() != null) {
            problems.add(PostGISProblems.get().ignoredFromLocation("#" + location.getRawFragment(), location.toString()));
        }
        if (database == null) {
            problems.add(GeneralProblems.get().required("database"));
            return ResultOrProblems.failed(problems);
        }
        return ResultOrProblems.of(this, problems);
    }

    /**
     * The JDBC URL of the validated options, with the user and any password.
     */
    public String toJdbcUri() {
        return String.format("jdbc:postgresql://%s:%d/%s?user=%s%s", host, port, encode(database), encode(user),
                password == null ? "" : "&password=" + encode(password));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
