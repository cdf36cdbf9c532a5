/*
 * Tests CSV bookmarks declared in a project.ini inside a temporary directory, with only the CSV
 * resolver registered. A bookmark resolves to a relation whose text columns are named by the
 * header line. The tests also cover lookup by location, rendered errors for missing files and
 * unknown formats, warnings for unknown settings, a mismatch with the wanted type, the bookmark
 * function, and binding during an execution. Each test builds its own project in setUp and closes
 * the engine and removes the directory in tearDown.
 */
package nz.org.telbero.engine.defaults.data;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nz.org.telbero.engine.DefaultEngine;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.TemporaryDirectoryTestHelper;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.bind.DefaultBindingContext;
import nz.org.telbero.engine.data.Bookmark;
import nz.org.telbero.engine.defaults.function.LookupBookmark;
import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.engine.i18n.DefaultMessages;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.plugin.ExtensionPoints;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.rl.RealizableFunction;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.RelationType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.ResultOrProblems;

public class CsvResolverTest implements TemporaryDirectoryTestHelper {

    DefaultEngine engine = new DefaultEngine();
    /**
     * Renders problems into the English messages that the tests compare against.
     */
    DefaultMessages messages = new DefaultMessages(new ExtensionPoints());
    Path dir;
    Project project;
    BindingContext context;

    @Before
    public void setUp() throws Exception {
        dir = createTempDirectory("csv-resolver");
        // Binders must be present before the project is built so that text can later be bound to a
        // relation.
        engine.getBinders().addAll(DefaultBindingContext.DEFAULT_BINDERS);
        engine.getBookmarkResolvers().add(new CsvResolver(engine));
        // A one-column file that the bookmark function reaches by overriding the location.
        writeFile("other.csv", dir, "code");
        // The quoted field keeps its comma, and the short second row reads its missing note as an
        // empty string.
        writeFile("assets.csv", dir, "id,name,note", "1,house,\"big, old\"", "2,shed");
        // Each bookmark tests one case: a plain file, a file never written, an unknown setting, a
        // format with no resolver, and an extension that no format reads.
        writeFile("project.ini", dir,
                "[bookmark assets]", "location = assets.csv",
                "[bookmark missing]", "location = gone.csv",
                "[bookmark typo]", "location = assets.csv", "colour = red",
                "[bookmark shapes]", "location = assets.csv", "format = shp",
                "[bookmark text]", "location = notes.txt");
        project = engine.buildProject(dir.resolve("project.ini").toUri(), p -> { }).get();
        context = new DefaultBindingContext(project, ProblemSink.DEVNULL);
    }

    @After
    public void tearDown() throws Exception {
        engine.close();
        remove(dir);
    }

    /**
     * Bookmark.lookup takes either a bookmark id or a location, which is read relative to the
     * project.
     */
    ResultOrProblems<Relation> resolve(String idOrLocation) {
        return engine.getBookmarkResolvers().resolve(Bookmark.lookup(idOrLocation, context), context, Relation.class);
    }

    @Test
    public void aCsvBookmarkIsARelationOfTextColumnsNamedByItsHeader() {
        Relation relation = resolve("assets").get();
        assertThat(relation.getType(), equalTo(Struct.of("id", Types.TEXT, "name", Types.TEXT, "note", Types.TEXT)));
        try (Stream<Tuple> tuples = relation.stream()) {
            assertThat(tuples.map(Tuple::getValues).collect(Collectors.toList()),
                    contains(List.of("1", "house", "big, old"), List.of("2", "shed", "")));
        }
        // read again: each iterator opens the file anew
        try (Stream<Tuple> tuples = relation.stream()) {
            assertThat(tuples.count(), equalTo(2L));
        }
    }

    @Test
    public void aLocationThatIsNoBookmarkIsReadRelativeToTheProject() {
        // No bookmark is named assets.csv, so the name is read as a file location.
        assertThat(resolve("assets.csv").get().getType().size(), equalTo(3));
    }

    @Test
    public void aMissingFileIsAReadableError() {
        ResultOrProblems<Relation> result = resolve("missing");
        assertThat(result.isPresent(), equalTo(false));
        // The message names the bookmark and then the missing file as a URI.
        assertThat(messages.renderProblem(result.getAsSingleProblem()), equalTo(String.format(
                "Problems found with bookmark 'missing'%n  Nothing was found at %s", dir.resolve("gone.csv").toFile().toURI())));
    }

    @Test
    public void unknownSettingsAreWarnedAboutAndIgnored() {
        ResultOrProblems<Relation> result = resolve("typo");
        // The unknown setting is only a warning, so a relation is still produced.
        assertThat(result.isPresent(), equalTo(true));
        Problem warning = result.getAsSingleProblem().getChildren().get(0);
        assertThat(warning.getSeverity(), equalTo(Problem.Severity.WARNING));
        // The unknown keys are passed as a collection, which renders as "[colour]".
        assertThat(warning.getArguments().get(0).toString(), equalTo("[colour]"));
    }

    @Test
    public void theFormatOrElseTheExtensionPicksTheResolver() {
        // The format setting takes precedence over the .csv extension, and the message lists the
        // registered formats, here only csv.
        assertThat(messages.renderProblem(resolve("shapes").getAsSingleProblem()),
                equalTo(String.format("Problems found with bookmark 'shapes'%n"
                        + "  There is no bookmark format 'shp'; the formats are: csv")));
        // With no format given, the .txt extension matches no resolver.
        assertThat(messages.renderProblem(resolve("text").getAsSingleProblem()),
                equalTo(String.format("Problems found with bookmark 'text'%n"
                        + "  No format reads notes.txt: give the bookmark a format")));
    }

    @Test
    public void theDataMustBeOfTheWantedType() {
        // Asking for String from a bookmark that gives a relation fails with a problem, not an
        // exception.
        ResultOrProblems<String> result =
                engine.getBookmarkResolvers().resolve(project.getBookmarks().get("assets"), context, String.class);
        assertThat(messages.renderProblem(result.getAsSingleProblem()),
                startsWith(String.format("Problems found with bookmark 'assets'%n  The bookmark gives Relation data")));
        assertThat(project.getBookmarks().getAll().stream().map(Bookmark::getId).collect(Collectors.toList()),
                hasItem("assets"));
    }

    @Test
    public void theBookmarkFunctionStandsForTheDataWithTheSettingsItGives() {
        LookupBookmark lookup = new LookupBookmark();
        // Registers the bookmark lookup as a built-in function named bookmark that can return any
        // type.
        project.getFunctionSet().add(RealizableFunction.asFunction(lookup, lookup.getArguments(), Types.ANYTHING)
                .builtin("bookmark", IdentifiedFunction.Category.MISC));
        RealizedExpression assets = project.newRealizationContext().realizeConstant("bookmark('assets')").get();
        // The result type is known at realization, and it is the relation type of the resolved
        // bookmark.
        assertThat(assets.getResultType(), equalTo(new RelationType(resolve("assets").get().getType())));
        assertThat(((Relation) assets.evaluateConstant()).getType().size(), equalTo(3));
        RealizedExpression other =
                project.newRealizationContext().realizeConstant("bookmark('assets', {location: 'other.csv'})").get();
        assertThat(other.getResultType(), equalTo(new RelationType(Struct.of("code", Types.TEXT))));
        // A missing file already shows up as a problem when the expression is realized.
        assertThat(messages.renderProblem(project.newRealizationContext().realizeConstant("bookmark('missing')")
                .getAsSingleProblem()), containsString("Nothing was found at"));
    }

    @Test
    public void anExecutionBindsTextToTheBookmarkedRelationAndMarksItUsed() {
        try (ExecutionContext execution = project.newExecutionContext()) {
            // Binding the text "assets" to Relation resolves the bookmark and records it as used
            // by this execution.
            Relation relation = execution.getBindingContext().bind("assets", Relation.class).get();
            assertThat(relation.getType().size(), equalTo(3));
            assertThat(execution.getUsedBookmarks(), contains(project.getBookmarks().get("assets")));
        }
    }
}
