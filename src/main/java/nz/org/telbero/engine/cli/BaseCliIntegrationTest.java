package nz.org.telbero.engine.cli;

import com.csvreader.CsvReader;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Streams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import nz.org.telbero.engine.OsUtils;
import nz.org.telbero.engine.TemporaryDirectoryTestHelper;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.types.Struct;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.experimental.categories.Category;

/**
 * Base class for running telbero engine and assesing its output
 */
@Category({ CliIntegrationTest.class })
public class BaseCliIntegrationTest implements TemporaryDirectoryTestHelper {

    // Fetched once by running id -u and then shared by all tests; only set on Unix.
    public static String uid;
    // Prefixes recognised by toRSDPath when rewriting paths on Windows.
    private final static String HOME_TELBERO = "/home\\riskscape";
    private final static String OPT_TELBERO_CLI = "/opt\\riskscape-cli";

    // Defaults to ../home; sniffTelberoDir may replace it for each test class.
    protected String telberoDir = Paths.get("..","home").toAbsolutePath().toString();

    protected List<String> plugins = Arrays.asList();
    protected RunParameters params = new RunParameters(this);

    protected Path outputDir;
    protected Path mappedOutputDir;

    protected String dockerImageName = "telbero-cli";

    /**
     * A silly holder class to hold the output of running telbero
     */
    public static class ExecResult implements TemporaryDirectoryTestHelper {
        public Process process;
        public Integer retCode;

        /**
         * Synchronized because the stdout and stderr capture threads both append here. Each of the
         * other two lists has a single writer thread.
         */
        public List<String> allOutput = Collections.synchronizedList(Lists.newArrayList());
        public List<String> stdout = new ArrayList<>();
        public List<String> stderr = new ArrayList<>();

        public void addOutput(String streamName, String line) {
            if (streamName.equals("stdout")) {
                stdout.add(line);
            }
            if (streamName.equals("stderr")) {
                stderr.add(line);
            }
            allOutput.add(line);
        }


    }

    // Only Unix is supported; anywhere else this throws.
    protected Path getInstallDir() {
        if (OsUtils.isUnix()) {
            return Paths.get("/opt/telbero-cli").toAbsolutePath();
        } else {
            throw new RuntimeException("Don't know install dir...");
        }
    }

    @Before
    public void setup() throws Exception {
        // Must run before outputDir is derived from telberoDir.
        this.sniffTelberoDir();
        this.dockerImageName = "telbero-cli";

        // Created if missing and deleted after each test by cleanup.
        outputDir = new File(telberoDir).toPath().resolve("output");
        File outDir = outputDir.toFile();
        if (!outDir.exists()) {
            Files.createDirectory(outputDir);
        }
        if (!outDir.isDirectory()) {
            throw new RuntimeException("Out directory is not a directory");
        }
        // Inside the container telberoDir is mounted at /home/telbero, so the engine sees
        // output under that path.
        if (OsUtils.isUnix()) {
            // when using docker we have to set the output dir using a different name
            mappedOutputDir = Paths.get("/home", "telbero", "output");
        } else {
            // meanwhile, in real life, RS runs as a local process, so can just use our real name
            mappedOutputDir = outputDir;
        }
    }

    /**
     * Uses src/test/homes/{test class simple name} as the telberoDir if that directory exists.
     */
    protected void sniffTelberoDir() {
        Path conventionalPath = Paths.get("src","test","homes", this.getClass().getSimpleName());
        if (conventionalPath.toFile().exists()) {
            telberoDir = conventionalPath.toAbsolutePath().toString();
        }
    }

    @After
    public void cleanup() throws Exception {
        // Null if setup failed before outputDir was set.
        if (outputDir != null) {
            remove(outputDir);
        }
    }

    protected String expand(String path) {
        return new File(path).getAbsolutePath();
    }

    protected Path testdir(String segment) {
        return Paths.get("src","test","homes", segment).toAbsolutePath();
    }

    /**
     * Execute TelbeRo from the command line given some additional parameters.
     *
     * @param extra Additional parameters to pass to telbero
     * @return a ExecResult object with the return code and the lines of stdout and stderr
     */
    protected ExecResult execute(RunParameters extra) {
        return doExecute(Optional.empty(), extra);
    }

    /**
     * Execute TelbeRo from the command line given some additional parameters.
     * @param inputter An optional Inputter that feeds input to the telbero process
     * @param extra Additional parameters to pass to telbero
     * @return a ExecResult object with the return code and the lines of stdout and stderr
     */
    protected ExecResult execute(Optional<Inputter> inputter, RunParameters extra) {
        return doExecute(inputter, extra);
    }

    /**
     * Execute TelbeRo from the command line given some additional parameters.
     * @param inputter An optional Inputter that feeds input to the telbero process
     * @param extra Additional parameters to pass to telbero
     * @return a ExecResult object with the return code and the lines of stdout and stderr
     */
    private ExecResult doExecute(Optional<Inputter> inputter, RunParameters extra) {

        if (!new File(telberoDir).exists()) {
            Assert.fail("telberoDir: " + telberoDir + " does not exist");
        }

        RunParameters prefix = new RunParameters(this);
        if (OsUtils.isUnix()) {
            // Running the container as the host user's uid means files written into the mounted
            // home belong to that user.
            if (uid == null) {
                fetchUid();
            }
            prefix.add("docker")
                  .add("run")
                  .add("--user", uid)
                  .addPath("-v", telberoDir, ":", "/home", "telbero")
                  .addPath("-w","/home", "telbero")
                  .add("--network=telbero-test");
                    
            // Keeps stdin open so the inputter can feed the process.
            inputter.ifPresent(i -> prefix.add("--interactive"));

            // Everything after the image name is passed to telbero, not to docker.
            prefix.add(dockerImageName)
                  .addPath("-b", "/home", "telbero")
                  .add("--show-stacktrace");
        } else {
            Path rsd = Paths.get(telberoDir);
            String rsds = rsd.toAbsolutePath().toString();
            String dotbat = Paths.get("..", "cli", "build", "install", "telbero", "bin", "telbero.bat").toAbsolutePath().toString();
            prefix.add(dotbat)
                  .add("-b=" + rsds)
                  .add("--show-stacktrace");
        }

        // for each jar, add the -l switch
        for (String pluginJar : plugins) {
            // Plugins are given as jar names and are resolved against the install's plugins
            // directory.
            if (OsUtils.isUnix()) {
                prefix.add("-l").add(Paths.get("/opt", "telbero-cli", "plugins", pluginJar).toAbsolutePath().toString());
            } else {
                prefix.addPath("-l", "/opt", "riskcape-cli", "plugins", pluginJar);
            }
        }

        // The launcher and its global options come first, then the test's own arguments.
        List<String> commandList = new ArrayList<>();
        commandList.addAll(prefix.toList());
        commandList.addAll(extra.toList());

        return exec(Paths.get(".."), commandList, inputter);
    }

    /**
     * Executes the command in a working directory, optionally feeding it input
     *
     * @param workDir     The directory to run the command from
     * @param commandList List of the command and it's arguments
     * @param inputter    An optional Inputter that feeds input to the process
     */
    protected ExecResult exec(Path workDir, List<String> commandList, Optional<Inputter> inputter) {

        ProcessBuilder pbuilder = new ProcessBuilder();
        pbuilder.directory(workDir.toFile());

        ExecResult result = new ExecResult();

        // Echoes the full command to the test JVM's stdout.
        System.out.println(commandList.stream().map(Object::toString).collect(Collectors.joining(" ")));
        pbuilder.command(commandList);

        try {
            Process process = pbuilder.start();
            // Inputter is a thread. Input and both output streams are handled on separate threads,
            // so a full pipe on one side cannot stall the process.
            inputter.ifPresent(i -> i.start(process.getOutputStream()));

            List<Thread> threads = Arrays.asList(capture(result, "stderr", process.getErrorStream()),
                                                 capture(result, "stdout", process.getInputStream()),
                                                 inputter.orElse(null));

            // Waits for exit first, then joins the readers so every line is in the result before
            // it is returned.
            result.retCode = process.waitFor();

            threads.forEach(t -> {
                try {
                    if (t != null) { // in some cases inputter(thread) will be null
                        t.join();
                    }
                } catch (InterruptedException interrupted) {
                    // An interrupted join is only printed; the other threads are still joined, but
                    // lines may be missing.
                    interrupted.printStackTrace();
                }
            });

            return result;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private void fetchUid() {
        ExecResult result = exec(Paths.get("."), Arrays.asList("id", "-u"), Optional.empty());
        // Takes the first stdout line; throws IndexOutOfBoundsException if id -u printed nothing.
        uid = result.stdout.get(0).trim();
    }

    // Reads the stream on a new thread until it closes. Each line is decoded with the default
    // charset, echoed to stderr tagged with the stream name, and recorded in result.
    protected Thread capture(ExecResult result, String streamName, InputStream stream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        Thread thread = new Thread(() -> {
            try {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    System.err.println(String.format("[%s] %s", streamName, line));
                    result.addOutput(streamName, line);
                }
            } catch (IOException e) {
                // A read error ends capture for this stream only.
                e.printStackTrace();
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Helper method to parse the JSON output based on a supplied {@link Struct Struct}
     *
     * @param result A {@link ExecResult ExecResult} which holds the output from running TelbeRo
     * @param type A {@link Struct Struct} used for coercion and parsing
     * @return a {@link List List} of {@link Tuple}s based on the coerced JSON and {@code type}
     */
    protected List<Tuple> parseOutput(ExecResult result, Struct type) {
        // Every stdout line must be one JSON object, or JSONObject throws. The options relax how
        // surplus and missing fields are coerced.
        EnumSet<Tuple.CoerceOptions> options = EnumSet.of(Tuple.CoerceOptions.SURPLUS_IGNORED, Tuple.CoerceOptions.MISSING_IGNORED);
        return result.stdout.stream()
                .map(line -> Tuple.coerce(type, new JSONObject(line).toMap(), options))
                .collect(Collectors.toList());
    }

    /**
     * Helper to allow reading output from json output file
     *
     * @param pathElements  The path elements of the file
     * @return a List of maps, where each map represents the JSON properties as a map of deserialised values
     *         see: {@link org.json.JSONObject#toMap() JSONObject.toMap()} for how this works.
     */
    protected List<Map<String, Object>> parseJsonFromOutput(String ... pathElements) throws IOException {
        // Path elements are relative to outputDir, and each line must be a whole JSON object.
        List<String> lines = Files.readAllLines(Paths.get(outputDir.toString(), pathElements));
        return lines.stream()
                    .map(line -> new JSONObject(line).toMap())
                .collect(Collectors.toList());
    }

    protected List<Map<String, String>> parseCsv(ExecResult result) throws IOException {
        // The first stdout line is the header. Streams.zip stops at the shorter list, so extra
        // values are dropped and missing columns are absent. Duplicate header names make
        // ImmutableMap.copyOf throw.
        CsvReader reader = new CsvReader(new StringReader(result.stdout.stream().collect(Collectors.joining("\n"))));
        reader.readHeaders();

        List<Map<String, String>> rows = Lists.newArrayList();

        List<String> header = Arrays.asList(reader.getHeaders());

        while (reader.readRecord()) {
            List<String> values = Arrays.asList(reader.getValues());
            rows.add(ImmutableMap.copyOf(Streams.zip(header.stream(), values.stream(),
                                                     (key, value) -> new AbstractMap.SimpleImmutableEntry<String,String>(key, value))
                                                .collect(Collectors.toList())));
        }
        return rows;

    }

    protected void assertOutputExists(String ... pathElements) {
        Path path = Paths.get(outputDir.toString(), pathElements);
        Assert.assertTrue("Expected output directory to contain " + path.toString(), path.toFile().exists());
    }

    protected void assertFileHasLines(List<String> subsetOfExpectedRows, Path outfile) throws IOException {
        List<String> working = new ArrayList<>(subsetOfExpectedRows);
        // List.remove drops only the first equal entry, so a line expected twice must appear twice
        // in the file. Order is not checked and extra file lines are ignored.
        forEachLineInFile(outfile, line -> working.remove(line));
        if (!working.isEmpty()) {
            Assert.fail(String.format("Expected %s to contain these rows: %s", outfile, working));
        }
    }

    protected void forEachLineInFile(Path outfile, Consumer<String> consumer) throws IOException {
        String line;
        try (BufferedReader reader = createBufferedReader(outfile)) {
            while ((line = reader.readLine()) != null) {
                consumer.accept(line);
            }
        }
    }

    protected BufferedReader createBufferedReader(Path outfile) throws IOException {
        return new BufferedReader(new FileReader(outfile.toFile()));
    }

    protected void assertHasLineCount(int i, Path outfile) throws IOException {
        int[] counter = new int[] { 0 };
        forEachLineInFile(outfile, l -> counter[0]++);
        Assert.assertEquals(i, counter[0]);
    }
    protected void assertHasRecords(Map<String,List<String>> expected, Path csv, String keyColumn, String ... valueKeys) throws IOException {
        try (BufferedReader reader = createBufferedReader(csv)) {
            assertHasRecords(expected, reader, keyColumn, valueKeys);
        }
    }
    protected void assertHasRecords(Map<String,List<String>> expected, Reader csv, String keyColumn, String ... valueKeys) throws IOException {
        CsvReader reader = new CsvReader(csv);
        // Turns off CsvReader's size limit on columns and records.
        reader.setSafetySwitch(false);
        reader.readHeaders();
        while (reader.readRecord()) {
            String key = reader.get(keyColumn);
            // Rows whose key is not expected are skipped, and expected keys never found in the
            // file do not fail the check.
            if (expected.containsKey(key)) {
                List<String> expectedValues = expected.get(key);
                List<String> actualValues = Arrays.asList(valueKeys).stream().map(k -> {
                    try {
                        return reader.get(k);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }).collect(Collectors.toList());
                Assert.assertEquals(expectedValues, actualValues);
            }
        }
    }


    /**
     * Converts windows or docker paths into something that TelbeRo can work with
     */
    protected String toRSDPath(String dockerPath) {
        // Only Windows paths are rewritten; elsewhere the path is returned unchanged. A path under
        // neither prefix is taken as relative to telberoDir.
        String ret = dockerPath;
        if (OsUtils.isWindows()) {
            // The quoted prefix plus .* makes this a starts-with test; replace still swaps every
            // occurrence.
            if (dockerPath.matches(Pattern.quote(HOME_TELBERO) + ".*")) {
                ret = dockerPath.replace(HOME_TELBERO, telberoDir);
            } else if (dockerPath.matches(Pattern.quote(OPT_TELBERO_CLI) + ".*")) {
                ret = dockerPath.replace(OPT_TELBERO_CLI, "..\\cli\\build\\install\\riskscape");
                ret = new File(ret).getAbsolutePath();
            } else {
                ret = telberoDir + File.separator + dockerPath;
            }
        }
        return ret;
    }

    protected Tuple wrapAsLoss(Tuple toWrap) {
        // Nests the tuple under a single field named loss whose type is the tuple's own struct.
        return Tuple.of(Struct.of("loss", toWrap.getStruct()), "loss", toWrap);
    }
}
