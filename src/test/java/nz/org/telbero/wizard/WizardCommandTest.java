/*
 * Runs the command-line program end to end through Main.run, as a user would, and checks what it
 * prints and the files it leaves behind. setUp builds a fresh app home holding two
 * plugin.properties files, plus a project folder with a three-row sales.csv and a project.ini that
 * bookmarks it, and every test uses that layout. run swaps System.in for the given answers, calls
 * Main.run with captured stdout and stderr, then restores System.in and stores the captured text
 * in out and err. Assertions on out and err therefore concern the most recent run call. The later
 * tests also run saved models with model run instead of the wizard.
 */
package nz.org.telbero.wizard;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nz.org.telbero.engine.cli.CliBootstrap;
import nz.org.telbero.engine.cli.CliRoot;
import nz.org.telbero.engine.cli.Main;

/**
 * The wizard through {@link Main} as a user runs it, with the defaults and wizard plugins in the app home and the
 * answers typed at the standard input; and the saved models run through {@code model run}.
 */
public class WizardCommandTest {

    /**
     * Each test gets a fresh folder tree, and its root is also handed to Main.run as the value of
     * CliRoot.TELBERO_HOME_ENV in the environment map.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Path appHome;
    Path dir;
    Path project;
    /**
     * Holds the text printed by the latest run call; it is filled in run's finally block, so it
     * keeps the output even when Main.run throws, and each call overwrites it.
     */
    String out;
    String err;

    @Before
    public void setUp() throws IOException {
        appHome = tmp.newFolder("app").toPath();
        // Each plugin gets its own folder under plugins, with a plugin.properties giving its id
        // and class.
        write(appHome.resolve("plugins/defaults/plugin.properties"),
                "id=defaults\nclass=nz.org.telbero.engine.defaults.Plugin\n");
        write(appHome.resolve("plugins/wizard/plugin.properties"), "id=wizard\nclass=nz.org.telbero.wizard.WizardCliPlugin\n");
        dir = tmp.newFolder("project").toPath();
        // There are three rows: two in north (ids 1 and 3) and one in south (id 2), so grouping by
        // region and counting ids gives north,2 and south,1.
        write(dir.resolve("sales.csv"), "id,region,total,shop\n1,north,100,a\n2,south,250,b\n3,north,400,c\n");
        // The bookmark's location is relative, since sales.csv sits beside project.ini; write's
        // return value is kept as the path passed with -P.
        project = write(dir.resolve("project.ini"), "[bookmark sales]\nlocation = sales.csv\n");
    }

    /**
     * Creates any missing parent folders first, since Files.writeString does not, and returns the
     * written path.
     */
    Path write(Path path, String content) throws IOException {
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content);
    }

    int run(String input, String... args) {
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // System.in is global, so the original is kept and put back in finally; otherwise the
        // canned answers would stay in place for later tests.
        InputStream stdin = System.in;
        // Each line answers one prompt in order, and an empty line is an empty answer.
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try {
            return Main.run(new CliBootstrap(), appHome, args,
                    Map.of(CliRoot.TELBERO_HOME_ENV, tmp.getRoot().toString()), new PrintStream(outBytes, true),
                    new PrintStream(errBytes, true));
        } finally {
            System.setIn(stdin);
            out = outBytes.toString(StandardCharsets.UTF_8);
            err = errBytes.toString(StandardCharsets.UTF_8);
        }
    }

    int wizard(String input) {
        return run(input, "-P", project.toString(), "wizard", "-o", dir.resolve("out").toString());
    }

    @Test
    public void aSessionBuildsSavesAndRunsAGroupingModel() throws IOException {
        // 'input' and 'sales' choose the input step and its bookmark, 'report', 'region', 'id',
        // 'count' and 'n' build the grouping, and 'flood' names the saved files; the single
        // letters answer menu prompts.
        assertThat(wizard("input\nsales\nL\nP\na\nC\nreport\nregion\nid\ncount\nn\nP\nC\nS\nflood\n"), equalTo(0));
        // The total column is listed as text even though its values look numeric; the next test
        // relies on this when sum is refused for it.
        assertThat(out, containsString("  total - text\n"));
        assertThat(out, containsString("Choose: input('sales')\n"));
        assertThat(out, containsString("  relation - [sales]\n"));
        assertThat(out, containsString("input('sales') -> group(by: region, select: {region, n: count(id)})\n"));
        // The saved version ends in -wizard-v1, and replacing everything up to -wizard keeps the
        // check independent of the build version, so version = 1.0.0-wizard-v1 becomes version =
        // --v1.
        assertThat(Files.readString(dir.resolve("out/models_flood.ini")).replaceAll("version = .*-wizard", "version = -"),
                equalTo("[model flood]\nframework = wizard\nversion = --v1\ninput.relation = sales\nreport.by = region\n"
                        + "report.aggregate[0] = count(id) as n\n"));
        assertThat(Files.readString(dir.resolve("out/pipeline_flood.txt")),
                equalTo("input('sales') -> group(by: region, select: {region, n: count(id)})"));
        assertThat(out, containsString("group: " + dir.resolve("out/group.csv").toUri()));
        assertThat(Files.readString(dir.resolve("out/group.csv")), equalTo("region,n\nnorth,2\nsouth,1\n"));
    }

    @Test
    public void wrongAnswersAreShownAndAskedAgainAndUndoGoesBack() {
        // 'nosuch' and the empty line are refused as bookmarks, 'U' undoes the first 'sales',
        // 'nosuch' is refused as an attribute, and 'sum' is refused for the text column total.
        assertThat(wizard("input\nnosuch\n\nsales\nU\nsales\nC\nreport\nnosuch\nregion\n"
                + "total\nsum\ntotal\nid\ncount\nn\nE\n"), equalTo(0));
        assertThat(out, containsString("Problems found with bookmark 'nosuch'"));
        assertThat(out, containsString("A value for input.relation is required"));
        assertThat(out, containsString("'nosuch' is not one of the options for Choose an attribute: [id, region"));
        assertThat(out, containsString("sum can not accept type 'text', must be one of [integer, floating, decimal]"));
        // asked for nosuch, the empty answer, and sales before and after the undo
        assertThat(out.split("Which bookmark holds the data", -1).length, equalTo(5));
        // The -o target is the existing project.ini file rather than a folder, so the run must end
        // with status 1 and report that path on stderr.
        assertThat(run("", "-P", project.toString(), "wizard", "-o", project.toString()), equalTo(1));
        assertThat(err, containsString("Could not write to " + project));
    }

    @Test
    public void skippingTheReportEndsTheSurvey() {
        // 'skip' at the report step ends the survey, so only the input step's result, input.csv,
        // is written and reported.
        assertThat(wizard("input\nsales\nC\nskip\nR\n"), equalTo(0));
        assertThat(out, containsString("input: " + dir.resolve("out/input.csv").toUri()));
    }

    @Test
    public void savedModelsReplayTheirAnswersAndRunTheirPipelines() throws IOException {
        // Written in the form the wizard saves, with a second aggregate whose result name contains
        // a space and is therefore quoted.
        write(dir.resolve("models_flood.ini"), "[model flood]\nframework = wizard\nversion = 1.0.0-wizard-v1\n"
                + "input.relation = sales\nreport.by = region\nreport.aggregate[0] = count(id) as n\n"
                + "report.aggregate[1] = count(shop) as \"shop count\"\n");
        write(dir.resolve("pipeline_flood.txt"),
                "input('sales') -> group(by: region, select: {region, n: count(id), \"shop count\": count(shop)})");
        write(dir.resolve("models_pipeline_flood.ini"),
                "[model flood-pipeline]\nframework = pipeline\nlocation = pipeline_flood.txt\n");
        write(project, "[project]\nimport = models_flood.ini\nimport = models_pipeline_flood.ini\n"
                + "[bookmark sales]\nlocation = sales.csv\n");
        // Both models must give the same group.csv, each in its own output folder named after the
        // model; shop count is 2 for north (shops a and c) and 1 for south (b).
        for (String model : new String[] {"flood", "flood-pipeline"}) {
            assertThat(run("", "-P", project.toString(), "model", "run", model, "-o", dir.resolve(model).toString()),
                    equalTo(0));
            assertThat(Files.readString(dir.resolve(model + "/group.csv")),
                    equalTo("region,n,shop count\nnorth,2,2\nsouth,1,1\n"));
        }

        // Renaming aggregate[1] to aggregate[2] leaves a gap after aggregate[0], so replaying the
        // answers must fail with status 1 and name the missing key.
        Files.writeString(dir.resolve("models_flood.ini"), Files.readString(dir.resolve("models_flood.ini"))
                .replace("aggregate[1]", "aggregate[2]"));
        assertThat(run("", "-P", project.toString(), "model", "run", "flood"), equalTo(1));
        assertThat(err, containsString("report.aggregate[1] is missing"));
        assertThat(err, containsString("The wizard's answers can not be replayed"));
    }
}
