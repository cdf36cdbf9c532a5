/*
 * Writes tuples through sinks made by FileSystemPipelineOutputStore into a temporary output
 * directory, then checks the CSV text, the replacing of existing output, the choice of format, the
 * lookup of a store by location and the truncation of values. The ExecutionContext is a dynamic
 * proxy that answers only for the temp directory and a problem sink that records into logged;
 * every other method returns null. Each sink is made for a step named "out" with TYPE, so each
 * output lands in out.csv. Both directories are made when the test instance is built and removed
 * after each test.
 */
package nz.org.telbero.engine.output;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.After;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

import nz.org.telbero.engine.DefaultEngine;
import nz.org.telbero.engine.TemporaryDirectoryTestHelper;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.Sink;
import nz.org.telbero.engine.pipeline.sink.SaveSink;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;

public class FileSystemPipelineOutputStoreTest implements TemporaryDirectoryTestHelper {

    static final Struct PLACE = Struct.of("x", Types.INTEGER, "y", Types.INTEGER);
    /**
     * The nullable nested struct is flattened into at.x and at.y columns, and the point is written
     * as text.
     */
    static final Struct TYPE = Struct.of("name", Types.TEXT, "at", Nullable.of(PLACE), "geom", Types.POINT);

    /**
     * Problems reported through the context's problem sink land here; the truncation test reads
     * them.
     */
    List<Problem> logged = new ArrayList<>();
    Path dir = createTempDirectory("outputs");
    /**
     * The helper can throw, so the constructor declares throws Exception.
     */
    Path temp = createTempDirectory("job");
    ExecutionContext context = (ExecutionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ExecutionContext.class}, (proxy, method, args) -> switch (method.getName()) {
                case "getTempDirectory" -> temp;
                case "getProblemSink" -> (nz.org.telbero.problem.ProblemSink) logged::add;
                default -> null;
            });
    /**
     * Only the context is set; the pipeline has no steps.
     */
    RealizedPipeline pipeline = new RealizedPipeline(context, null, List.of(), List.of(), null);
    FileSystemPipelineOutputStore store = new FileSystemPipelineOutputStore();

    public FileSystemPipelineOutputStoreTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        remove(dir);
        remove(temp);
    }

    /**
     * replace decides whether an existing out.csv is a problem, and an empty format leaves the
     * choice to the options or to CSV.
     */
    ResultOrProblems<Sink> sink(boolean replace, Optional<Format> format) {
        PipelineOutputOptions options = store.newOutputOptions("test");
        options.setReplace(replace);
        // The container's result is assumed present, while the sink's result is returned so its
        // problems reach the test.
        return store.create(dir.toUri(), pipeline, options).get()
                .createSinkForStep(new SinkParameters("out", TYPE, format));
    }

    String written() throws Exception {
        return Files.readString(dir.resolve("out.csv"), StandardCharsets.UTF_8);
    }

    @Test
    public void tuplesAreStoredAsCsvInTheOutputDirectory() throws Exception {
        Sink sink = sink(false, Optional.empty()).get();
        // The embedded quotes and comma force quoting, with each quote doubled; the struct gives 1
        // and 2, and the point is written as POINT (3 4).
        sink.accept(Tuple.ofValues(TYPE, "a \"b\", c", Tuple.ofValues(PLACE, 1L, 2L),
                new GeometryFactory().createPoint(new Coordinate(3, 4))));
        // A carriage return also forces quoting, and the null struct and null point give empty
        // cells.
        sink.accept(Tuple.ofValues(TYPE, "two\rlines", null, null));
        // Nothing is in out.csv before finish.
        assertThat(Files.exists(dir.resolve("out.csv")), equalTo(false));
        sink.finish();
        assertThat(((SaveSink) sink).getStoredAt(), equalTo(dir.resolve("out.csv").toUri()));
        assertThat(written(), equalTo(String.format(
                "name,at.x,at.y,geom%n\"a \"\"b\"\", c\",1,2,POINT (3 4)%n\"two\rlines\",,,%n")));
    }

    @Test
    public void anExistingOutputIsOnlyReplacedWhenAsked() throws Exception {
        // With replace off, an existing file yields an outputExists problem instead of a sink.
        writeFile("out.csv", dir, "old");
        assertThat(sink(false, Optional.empty()).getProblems(),
                contains(OutputProblems.get().outputExists(dir.resolve("out.csv").toUri())));
        Sink sink = sink(true, Optional.empty()).get();
        sink.finish();
        // Replacing with no tuples accepted leaves an empty file, with no header.
        assertThat(written(), equalTo(""));
    }

    @Test
    public void theFormatIsTheStepsElseTheOptionsElseCsv() throws Exception {
        // A CSV format with the id "tiles" and no writer constructor, so it can't write.
        Format unwritable = new CsvFormat() {
            @Override
            public String getId() {
                return "tiles";
            }

            @Override
            public Optional<WriterConstructor> getWriterConstructor() {
                return Optional.empty();
            }
        };
        PipelineOutputOptions options = store.newOutputOptions("test");
        options.setFormat(unwritable);
        PipelineOutputContainer container = store.create(dir.toUri(), pipeline, options).get();
        // No step format falls back to the options' format, which is unwritable here.
        assertThat(container.createSinkForStep(new SinkParameters("out", TYPE, Optional.empty())).getProblems(),
                contains(OutputProblems.get().formatNotWritable("tiles")));
        // A format given by the step wins over the options' format.
        assertThat(container.createSinkForStep(new SinkParameters("out", TYPE, Optional.of(new CsvFormat())))
                .isPresent(), equalTo(true));
    }

    @Test
    public void theStoreIsPickedByTheOutputLocation() {
        DefaultEngine engine = new DefaultEngine();
        engine.getPipelineOutputStores().add(store);
        assertThat(engine.getPipelineOutputStores().getStoreFor(dir.toUri()).get(), equalTo(store));
        // A postgis URI has no store, so the lookup yields noStoreFor.
        assertThat(engine.getPipelineOutputStores().getStoreFor(URI.create("postgis://db/x")).getProblems(),
                contains(OutputProblems.get().noStoreFor(URI.create("postgis://db/x"))));
        engine.close();
    }

    @Test
    public void overLongValuesAreCutShortWithAWarning() throws Exception {
        Sink sink = sink(false, Optional.empty()).get();
        // One character over the limit.
        sink.accept(Tuple.ofValues(TYPE, "x".repeat(CsvWriter.COLUMN_MAX_CHARACTERS + 1), null, null));
        sink.finish();
        // The value is cut to exactly COLUMN_MAX_CHARACTERS, and the three commas for the empty
        // at.x, at.y and geom cells make the + 3.
        assertThat(written().split(System.lineSeparator())[1].length(), equalTo(CsvWriter.COLUMN_MAX_CHARACTERS + 3));
        // The truncation is logged as a warning that names the column.
        assertThat(logged, contains(CsvWriter.PROBLEMS.dataTruncated("name", 1L).withSeverity(Problem.Severity.WARNING)));
    }
}
