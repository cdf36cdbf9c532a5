/*
 * Renders problems as text with DefaultMessages, built over a fresh ExtensionPoints, and checks
 * the text for a bundle-backed factory problem, for nested problems and for a problem with no
 * bundle entry.
 */
package nz.org.telbero.engine.i18n;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;

import java.net.URI;

import org.junit.Test;

import nz.org.telbero.config.ConfigProblems;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.plugin.ExtensionPoints;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;

public class DefaultMessagesTest {

    DefaultMessages messages = new DefaultMessages(new ExtensionPoints());

    @Test
    public void factoryProblemsTakeTheirSeverityAndTextFromTheBundle() {
        Problem duplicate = ConfigProblems.get().duplicateSection("a", URI.create("file:/one.ini"),
                URI.create("file:/two.ini"));
        // The severity comes from the bundle entry, not from the factory call.
        assertThat(duplicate.getSeverity(), equalTo(Problem.Severity.WARNING));
        assertThat(messages.renderProblem(duplicate),
                equalTo("Section [a] in file:/two.ini is already declared in file:/one.ini; the first one is used"));
    }

    @Test
    public void childrenAreIndentedUnderTheirParent() {
        Problem problem = Problems.foundWith("--project", Problem.error("outer").withChildren(Problem.error("inner")));
        assertThat(messages.renderProblem(new TelberoException(problem)),
                equalTo(String.format("Problems found with --project%n  outer%n    inner")));
    }

    /**
     * A factory with no bundle entry; Problems.get builds an instance of it.
     */
    interface UnknownProblems extends ProblemFactory {
        Problem somethingWentWrong(String what);
    }

    @Test
    public void problemsWithoutABundleEntryAreStillReadable() {
        // The fallback turns the method name into words and appends the argument:
        // somethingWentWrong("depth") gives "Something went wrong: depth".
        assertThat(messages.renderProblem(Problems.get(UnknownProblems.class).somethingWentWrong("depth")),
                equalTo("Something went wrong: depth"));
        assertThat(messages.renderProblem(GeneralProblems.get().noSuchObjectExists("x", String.class)),
                equalTo("There is no string called 'x'"));
    }
}
