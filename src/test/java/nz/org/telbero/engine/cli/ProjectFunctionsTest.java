/*
 * Runs the CLI on projects that load functions from classifier text files and from jars, and on
 * bookmarks, pipelines and function jars fetched over HTTP and Swift. project writes a model that
 * reads the assets bookmark, applies the given step and saves out, with the given functions lines
 * under [project]. runModel runs it with --show-project-errors, requires exit status 0 and returns
 * the CSV, so a broken function must be reported on the error stream without stopping a model that
 * uses working ones. jar builds function jars from a class on the test class path.
 */
package nz.org.telbero.engine.cli;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nz.org.telbero.test.functions.SimpleMathFunction;

/**
 * Project functions and remote locations, through {@link Main} as a user runs them.
 */
public class ProjectFunctionsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  final MainTest cli = new MainTest();
  Path dir;

  @Before
  public void setUp() throws IOException {
    cli.tmp = tmp;
    cli.setUp();
    dir = cli.projectFolder();
    cli.write(dir.resolve("assets.csv"), "name,depth,use\nschool,2.5,public\nhouse,0.7,home\nbarn,1.2,farm\n");
  }

  Path project(String functions, String pipeline) throws IOException {
    cli.write(dir.resolve("m.txt"), "input(relation: 'assets') -> " + pipeline + " -> save(name: 'out')\n");
    return cli.write(dir.resolve("project.ini"), "[project]\n" + functions
        + "[bookmark assets]\nlocation = assets.csv\n[model m]\nframework = pipeline\nlocation = m.txt\n");
  }

  String runModel(Path project) throws IOException {
    assertThat(cli.run("--show-project-errors", "-P", project.toString(), "model", "run", "m", "-o", dir + "/out"),
        equalTo(0));
    return Files.readString(dir.resolve("out/out.csv"));
  }

  @Test
  public void classifierFunctionsGiveTheirFiltersClassesAndBrokenOnesAreNamed() throws IOException {
    // cm is depth times 100. School (250) is over 200, so severe; house (70) is over 50 with use
    // home, so moderate. Barn (120) is over 50, but its use is farm, so no inner filter matches
    // and it falls to default, minor.
    cli.write(dir.resolve("depth_class.txt"), "id: depth_class\nargument-types {\n  depth: floating\n  use: text\n}\n"
        + "pre {\n  cm: depth * 100\n}\n"
        + "filter cm > 200 {\n  class: 'severe'\n}\n"
        + "filter cm > 50 {\n  filter use = 'home' {\n    class: 'moderate'\n  }\n}\n"
        + "default {\n  class: 'minor'\n}\n");
    cli.write(dir.resolve("broken.txt"), "id: broken\nfilter depth > 1\n  class: 'x'\n}\n");
    // broken.txt is listed first, and depth_class still loads after it fails.
    Path project = project("functions = broken.txt\nfunctions = depth_class.txt\n",
        "select({name, class: depth_class(float(depth), use).class})");
    assertThat(runModel(project), equalTo("name,class\nschool,severe\nhouse,moderate\nbarn,minor\n"));
    assertThat(cli.err, containsString("classifier function 'file:" + dir.resolve("broken.txt")));
    assertThat(cli.err, containsString("Found 'filter depth > 1' at line 2"));
  }

  @Test
  public void jarFunctionsAreCalledAndMissingClassesNamed() throws IOException {
    String className = SimpleMathFunction.class.getName();
    jar(dir.resolve("math.jar"), className);
    // bad.jar carries the same class file, but its manifest names a class that is not in it.
    jar(dir.resolve("bad.jar"), "nz.org.telbero.NoSuchFunction");
    Path project = project("functions = math.jar\nfunctions = bad.jar\n",
        "select({name, d: simple_math(float(depth), 2, {operation: 'DIVIDE'})})");
    // Each depth is divided by 2: 2.5 gives 1.25, 0.7 gives 0.35 and 1.2 gives 0.6.
    assertThat(runModel(project), equalTo("name,d\nschool,1.25\nhouse,0.35\nbarn,0.6\n"));
    assertThat(cli.err, containsString("Function class nz.org.telbero.NoSuchFunction does not exist"));
  }

  private void jar(Path jar, String functionClass) throws IOException {
    Manifest manifest = new Manifest();
    // Manifest writes its main attributes only when Manifest-Version is set, so without it the
    // function class entry would be lost.
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Telbero-Function-Classes", functionClass);
    // The packed class file is always SimpleMathFunction's, read from the test class path,
    // whatever class the manifest names.
    String classFile = SimpleMathFunction.class.getName().replace('.', '/') + ".class";
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
        InputStream in = getClass().getClassLoader().getResourceAsStream(classFile)) {
      out.putNextEntry(new JarEntry(classFile));
      in.transferTo(out);
    }
  }

  @Test
  public void bookmarksAndPipelinesAreReadOverHttpAndSwift() throws Exception {
    Path served = tmp.newFolder("served").toPath();
    Files.copy(dir.resolve("assets.csv"), Files.createDirectories(served.resolve("data")).resolve("assets.csv"));
    cli.write(served.resolve("data/m.txt"), "input(relation: 'assets') -> "
        + "select({name, d: simple_math(float(depth), 2, {operation: 'DIVIDE'})}) -> save(name: 'out')\n");
    jar(served.resolve("data/math.jar"), SimpleMathFunction.class.getName());
    // Port 0 lets the OS pick a free port. The handler serves files under served by request path
    // and answers 404 with no body when there is no such file.
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      Path file = served.resolve(exchange.getRequestURI().getPath().substring(1));
      byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    http.start();
    int swiftPort;
    // Asks the OS for a free port, then closes the socket so the child process can bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      swiftPort = socket.getLocalPort();
    }
    // Launches a Java source file in a separate JVM, serving the same folder; merging stderr into
    // stdout lets its first output line be read.
    Process swift = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/swift/SwiftStandIn.java", served.toString(), Integer.toString(swiftPort)).redirectErrorStream(true)
        .start();
    try {
      // Blocks until the process prints that it is serving, so the runs below do not start before
      // it listens.
      assertThat(new BufferedReader(new InputStreamReader(swift.getInputStream())).readLine(),
          containsString("Swift stand-in serving"));
      // The CLI takes the Swift auth URL and credentials from settings.ini in the user home.
      cli.write(cli.userHome.resolve("settings.ini"),
          "[swift]\nauth-url = http://127.0.0.1:" + swiftPort + "/auth/v1.0\nuser = test\nkey = secret\n");
      // The same project is run against each root, with functions, bookmark and model all read
      // from it.
      for (String at : new String[] {"http://127.0.0.1:" + http.getAddress().getPort() + "/data/", "swift://data/"}) {
        Path project = cli.write(dir.resolve("project.ini"), "[project]\nfunctions = " + at + "math.jar\n"
            + "[bookmark assets]\nlocation = " + at + "assets.csv\n"
            + "[model m]\nframework = pipeline\nlocation = " + at + "m.txt\n"
            + "[model gone]\nframework = pipeline\nlocation = " + at + "gone.txt\n");
        assertThat(runModel(project), equalTo("name,d\nschool,1.25\nhouse,0.35\nbarn,0.6\n"));
        // Model gone points at a file neither server has; over HTTP, the 404 above leads to this
        // message.
        assertThat(cli.run("-P", project.toString(), "model", "run", "gone"), equalTo(1));
        assertThat(cli.err, containsString("Nothing was found at " + at + "gone.txt"));
      }
    } finally {
      // Kept in finally, so the child JVM and the HTTP server stop even when an assertion fails.
      swift.destroy();
      http.stop(0);
    }
  }
}
