package nz.org.telbero.engine.i18n;

import java.util.ResourceBundle;

import nz.org.telbero.problem.Problem;

/**
 * Text for users, from message bundles.
 */
public interface Messages {

    /**
     * Labels for the column headers of tables, keyed {@code <Class>.<property>}.
     */
    ResourceBundle getLabels();

    /**
     * The problem's text, with its children indented below it.
     */
    String renderProblem(Problem problem);

    /**
     * The text of an exception: its problem's, when it carries one.
     */
    String renderProblem(Throwable throwable);

    /**
     * The texts of the named message bundle, found where the other bundles are.
     */
    MessageSource newMessageSource(String bundleName);
}
